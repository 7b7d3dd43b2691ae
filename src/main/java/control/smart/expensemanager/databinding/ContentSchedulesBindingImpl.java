/*
 * Ties the schedule list layout to its abstract binding. mapBindings fills three slots (the root
 * and the two views listed in sViewsWithIds), and the constructor passes the list and the refresh
 * layout up to ContentSchedulesBinding. Nothing is bound or observed, so the dirty flag set by
 * invalidateAll only marks a pass as due, and executeBindings just clears it.
 */
package control.smart.expensemanager.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import control.smart.expensemanager.R;

/**
 * Binding for the schedule list: index 0 is the root, 1 and 2 the views with ids in layout
 * order. The layout has no variables and no includes, so there is nothing to bind.
 */
public class ContentSchedulesBindingImpl extends ContentSchedulesBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Slot 1 is the refresh layout and slot 2 the list; the constructor's casts depend on this
    // order.
    sViewsWithIds.put(R.id.swiperefresh_schedules, 1);
    sViewsWithIds.put(R.id.listview_schedules, 2);
  }
  @NonNull
  private final android.widget.FrameLayout mboundView0;

  private long mDirtyFlags = -1L;

  public ContentSchedulesBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Three slots: the root, the refresh layout and the list.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private ContentSchedulesBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot 2 goes first because the base constructor takes the list before the refresh layout.
    super(bindingComponent, root, 0
      , (android.widget.ListView) bindings[2]
      , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
      );
    this.mboundView0 = (android.widget.FrameLayout) bindings[0];
    // Clears the tag mapBindings matched on; setRootTag then stores this binding on the root.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only bit used, and any nonzero value means a pass is pending.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Accepts any id and stores nothing.
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are bound.
    switch (localFieldId) {
    }
    // No fields are observed, so this never asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // Clearing the flag is the whole pass, after which hasPendingBindings reports false.
        mDirtyFlags = 0;
    }
  }

}
