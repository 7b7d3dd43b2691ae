/*
 * Connects the inflated schedule screen to its binding. The static tables tell mapBindings which
 * views to collect into the bindings array. The constructor passes those views to the base class
 * and registers the included content binding as a child. Dirty bits in mDirtyFlags, guarded by the
 * instance lock, track pending work: 0x2 marks a full invalidate and 0x1 a change in the include.
 * Invalidate, the pending check, the lifecycle owner and the bind pass are all forwarded to the
 * included binding, so the child stays in step with this screen.
 */
package control.smart.expensemanager.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import control.smart.expensemanager.BR;
import control.smart.expensemanager.R;

/**
 * Binding for the schedule list screen: index 0 is the root, 1 the included content, 2 the
 * toolbar, 3 the button.
 */
public class ActivitySchedulesBindingImpl extends ActivitySchedulesBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // Four slots are mapped, and the root in slot 0 hosts one include: content_schedules, whose
    // binding lands in slot 1.
    sIncludes = new ViewDataBinding.IncludedLayouts(4);
    sIncludes.setIncludes(0, 
            new String[] {"content_schedules"},
            new int[] {1},
            new int[] {R.layout.content_schedules});
    // Each slot number here must match the index that the constructor casts; a mismatch hands a
    // field the wrong view type.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.fab, 3);
  }
  @NonNull
  private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

  /**
   * Any nonzero value means a pass is pending, and invalidateAll replaces this initial all-ones
   * value with 0x2.
   */
  private long mDirtyFlags = -1L;

  public ActivitySchedulesBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private ActivitySchedulesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 reserves one observed field slot, id 0, which onFieldChange maps to the included
    // binding.
    super(bindingComponent, root, 1
      , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[3]
      , (control.smart.expensemanager.databinding.ContentSchedulesBinding) bindings[1]
      , (androidx.appcompat.widget.Toolbar) bindings[2]
      );
    // Makes this binding the include's parent, so rebind requests from the include go through this
    // binding.
    setContainedBinding(this.includedLayout);
    this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
    // Drops the layout tag that mapBindings used to find the root; setRootTag then stores this
    // binding on the root for later bind lookups.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the full-invalidate bit; the include is invalidated after the lock is released.
        mDirtyFlags = 0x2L;
    }
    includedLayout.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Pending work in the include counts as pending here, so one executePendingBindings flushes
    // both.
    if (includedLayout.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // Forwarded so the include uses the same lifecycle owner as this screen.
    includedLayout.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
        case 0 :
            return onChangeIncludedLayout((control.smart.expensemanager.databinding.ContentSchedulesBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeIncludedLayout(control.smart.expensemanager.databinding.ContentSchedulesBinding IncludedLayout, int fieldId) {
    switch (fieldId) {
      // Only a whole-object change (BR._all) of the include sets bit 0x1 and reports handled; any
      // other field id falls through to false.
      case BR._all: {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // The flags are cleared before the include runs, so a change made during that run sets new
        // bits instead of being wiped.
        mDirtyFlags = 0;
    }
    executeBindingsOn(includedLayout);
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // Accepts any id and stores nothing, because this binding holds no variables.
    boolean variableSet = true;
    return variableSet;
  }

}
