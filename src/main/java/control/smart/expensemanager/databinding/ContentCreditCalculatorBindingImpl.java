/*
 * Turns the views of content_credit_calculator into an 18-slot array and forwards them to
 * ContentCreditCalculatorBinding's constructor in that class's parameter order. A single dirty
 * flag records only that a rebind was requested: invalidateAll sets it, hasPendingBindings reports
 * it and executeBindings clears it without touching any view.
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
 * Binding for the loan form: index 0 is the root, 1 to 17 the views with ids in layout
 * order. The layout has no variables and no includes, so there is nothing to bind.
 */
public class ContentCreditCalculatorBindingImpl extends ContentCreditCalculatorBinding {

  /**
   * Null because the layout includes no other layouts, so mapBindings looks for no included
   * bindings.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Keys are view ids and values the array slot each view fills; slot 0 is kept for the root, so
    // numbering starts at 1.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.lbl_loan_amount, 1);
    sViewsWithIds.put(R.id.edt_loan_amount, 2);
    sViewsWithIds.put(R.id.txt_currency, 3);
    sViewsWithIds.put(R.id.lbl_interest_rate, 4);
    sViewsWithIds.put(R.id.edt_loan_interest_rate, 5);
    sViewsWithIds.put(R.id.lbl_loan_term, 6);
    sViewsWithIds.put(R.id.edt_loan_term, 7);
    sViewsWithIds.put(R.id.termview, 8);
    sViewsWithIds.put(R.id.lbl_term_period, 9);
    sViewsWithIds.put(R.id.lbl_payment, 10);
    sViewsWithIds.put(R.id.edt_loan_payment, 11);
    sViewsWithIds.put(R.id.paymentview, 12);
    sViewsWithIds.put(R.id.lbl_payment_period, 13);
    sViewsWithIds.put(R.id.lbl_total_interest, 14);
    sViewsWithIds.put(R.id.txt_total_interest, 15);
    sViewsWithIds.put(R.id.lbl_total_repayment, 16);
    sViewsWithIds.put(R.id.txt_total_repayment, 17);
  }
  @NonNull
  private final android.widget.ScrollView mboundView0;

  /**
   * Starts with every bit set so the first pass treats everything as changed.
   */
  private long mDirtyFlags = -1L;

  public ContentCreditCalculatorBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 18 is the root plus the seventeen ids in sViewsWithIds; a smaller count would leave no slot
    // for index 17.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
  }
  private ContentCreditCalculatorBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the superclass's alphabetical parameter order, so indices jump:
    // edtLoanAmount gets bindings[2] while lblLoanAmount gets bindings[1].
    super(bindingComponent, root, 0
      , (android.widget.EditText) bindings[2]
      , (android.widget.EditText) bindings[5]
      , (android.widget.EditText) bindings[11]
      , (android.widget.EditText) bindings[7]
      , (android.widget.TextView) bindings[4]
      , (android.widget.TextView) bindings[1]
      , (android.widget.TextView) bindings[6]
      , (android.widget.TextView) bindings[10]
      , (android.widget.TextView) bindings[13]
      , (android.widget.TextView) bindings[9]
      , (android.widget.TextView) bindings[14]
      , (android.widget.TextView) bindings[16]
      , (android.widget.LinearLayout) bindings[12]
      , (android.widget.LinearLayout) bindings[8]
      , (android.widget.TextView) bindings[3]
      , (android.widget.TextView) bindings[15]
      , (android.widget.TextView) bindings[17]
      );
    this.mboundView0 = (android.widget.ScrollView) bindings[0];
    // Drops the tag the root carried from the layout, then setRootTag ties the root view to this
    // binding.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Replaces the -1 start value with 0x1 and asks for a first pass.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    // requestRebind schedules executeBindings rather than running it at once.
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
    // No layout variables exist, so every id is reported as set.
    boolean variableSet = true;
    return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are bound.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        // Clearing the flag is the whole pass; hasPendingBindings then returns false until
        // invalidateAll runs again.
        mDirtyFlags = 0;
    }
  }

}
