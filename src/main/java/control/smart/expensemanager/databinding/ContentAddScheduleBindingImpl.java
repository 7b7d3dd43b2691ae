/*
 * Holds direct references to the schedule form's widgets and does nothing more. mapBindings walks
 * the inflated tree and places each view listed in sViewsWithIds at its slot. The constructor then
 * casts those slots into the base class fields. Because no expressions are bound, the dirty flag
 * only records whether invalidateAll has run since the last executeBindings, and that pass just
 * clears it.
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
 * Binding for the schedule form: index 0 is the root, 1 to 8 the views with ids in layout
 * order. The layout has no variables and no includes, so there is nothing to bind.
 */
public class ContentAddScheduleBindingImpl extends ContentAddScheduleBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    // There are no include tags, so mapBindings receives null for includes.
    sIncludes = null;
    // A slot number changed here without changing its cast in the constructor would give a field
    // the wrong widget or throw ClassCastException.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.edt_schedule_description, 1);
    sViewsWithIds.put(R.id.spinner_schedule_templates, 2);
    sViewsWithIds.put(R.id.fltr_wb_rd_grp, 3);
    sViewsWithIds.put(R.id.fltr_type_daily, 4);
    sViewsWithIds.put(R.id.fltr_type_weekly, 5);
    sViewsWithIds.put(R.id.fltr_type_monthly, 6);
    sViewsWithIds.put(R.id.txt_filter_date_start, 7);
    sViewsWithIds.put(R.id.txt_filter_date_end, 8);
  }
  @NonNull
  private final android.widget.ScrollView mboundView0;

  private long mDirtyFlags = -1L;

  public ContentAddScheduleBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Nine slots: the root plus the eight ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private ContentAddScheduleBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The arguments follow the base constructor's parameter order rather than slot order. That is
    // why daily is 4, monthly 6 and weekly 5, and the end date (8) comes before the start date
    // (7).
    super(bindingComponent, root, 0
      , (android.widget.EditText) bindings[1]
      , (android.widget.RadioButton) bindings[4]
      , (android.widget.RadioButton) bindings[6]
      , (android.widget.RadioButton) bindings[5]
      , (android.widget.RadioGroup) bindings[3]
      , (android.widget.Spinner) bindings[2]
      , (android.widget.TextView) bindings[8]
      , (android.widget.TextView) bindings[7]
      );
    this.mboundView0 = (android.widget.ScrollView) bindings[0];
    // Removes the tag that mapBindings matched on; setRootTag then records this binding on the
    // root.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x1 is the only bit this binding uses, and any nonzero value marks a pass as due.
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
    // Accepts any id and stores nothing.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are bound.
    switch (localFieldId) {
    }
    // Nothing is observed, so no change ever triggers a rebind from here.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // Clearing the flag is the whole bind pass, after which hasPendingBindings reports false.
        mDirtyFlags = 0;
    }
  }

}
