/*
 * Holds direct references to the seventeen views of the content_credit_calculator form (four
 * EditText inputs, eleven TextViews and two LinearLayouts) and offers static factories that either
 * inflate that layout or wrap a view already inflated from it. The constructor only stores the
 * views it is given, and ContentCreditCalculatorBindingImpl maps the layout and fills each
 * parameter. Each no-component factory forwards DataBindingUtil.getDefaultComponent() to its
 * deprecated twin, which calls ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.content_credit_calculator.
 */
package control.smart.expensemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import control.smart.expensemanager.R;

/**
 * Binding for content_credit_calculator, the loan form included by activity_credit_calculator.
 */
public abstract class ContentCreditCalculatorBinding extends ViewDataBinding {
  /**
   * Each field is final and assigned once in the constructor, so it refers to the same view for
   * the whole life of the binding.
   */
  @NonNull
  public final EditText edtLoanAmount;

  @NonNull
  public final EditText edtLoanInterestRate;

  @NonNull
  public final EditText edtLoanPayment;

  @NonNull
  public final EditText edtLoanTerm;

  @NonNull
  public final TextView lblInterestRate;

  @NonNull
  public final TextView lblLoanAmount;

  @NonNull
  public final TextView lblLoanTerm;

  @NonNull
  public final TextView lblPayment;

  @NonNull
  public final TextView lblPaymentPeriod;

  @NonNull
  public final TextView lblTermPeriod;

  @NonNull
  public final TextView lblTotalInterest;

  @NonNull
  public final TextView lblTotalRepayment;

  /**
   * paymentview and termview are typed LinearLayout, so their views in the layout must be
   * LinearLayouts or the subclass's casts fail.
   */
  @NonNull
  public final LinearLayout paymentview;

  @NonNull
  public final LinearLayout termview;

  @NonNull
  public final TextView txtCurrency;

  @NonNull
  public final TextView txtTotalInterest;

  @NonNull
  public final TextView txtTotalRepayment;

  /**
   * Parameters follow alphabetical field order rather than layout order; for example
   * edtLoanPayment receives bindings[11] and edtLoanTerm bindings[7] from
   * ContentCreditCalculatorBindingImpl, so adding a view means inserting it at its alphabetical
   * place in both the parameter list and that call.
   */
  protected ContentCreditCalculatorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText edtLoanAmount, EditText edtLoanInterestRate,
      EditText edtLoanPayment, EditText edtLoanTerm, TextView lblInterestRate,
      TextView lblLoanAmount, TextView lblLoanTerm, TextView lblPayment, TextView lblPaymentPeriod,
      TextView lblTermPeriod, TextView lblTotalInterest, TextView lblTotalRepayment,
      LinearLayout paymentview, LinearLayout termview, TextView txtCurrency,
      TextView txtTotalInterest, TextView txtTotalRepayment) {
    // ContentCreditCalculatorBindingImpl passes 0 here, so no observer slots are set up.
    super(_bindingComponent, _root, _localFieldCount);
    this.edtLoanAmount = edtLoanAmount;
    this.edtLoanInterestRate = edtLoanInterestRate;
    this.edtLoanPayment = edtLoanPayment;
    this.edtLoanTerm = edtLoanTerm;
    this.lblInterestRate = lblInterestRate;
    this.lblLoanAmount = lblLoanAmount;
    this.lblLoanTerm = lblLoanTerm;
    this.lblPayment = lblPayment;
    this.lblPaymentPeriod = lblPaymentPeriod;
    this.lblTermPeriod = lblTermPeriod;
    this.lblTotalInterest = lblTotalInterest;
    this.lblTotalRepayment = lblTotalRepayment;
    this.paymentview = paymentview;
    this.termview = termview;
    this.txtCurrency = txtCurrency;
    this.txtTotalInterest = txtTotalInterest;
    this.txtTotalRepayment = txtTotalRepayment;
  }

  /**
   * Uses the default binding component; the overloads taking a component are deprecated.
   */
  @NonNull
  public static ContentCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards to the deprecated overload, so every inflate path goes through the same
    // inflateInternal call.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout with its bound views; attachToRoot decides whether it is added to root.
    return ViewDataBinding.<ContentCreditCalculatorBinding>inflateInternal(inflater, R.layout.content_credit_calculator, root, attachToRoot, component);
  }

  @NonNull
  public static ContentCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards with the default component to the parentless overload below.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so layout params from a root are not applied.
    return ViewDataBinding.<ContentCreditCalculatorBinding>inflateInternal(inflater, R.layout.content_credit_calculator, null, false, component);
  }

  /**
   * Binds an already inflated view; the view must come from content_credit_calculator.
   */
  public static ContentCreditCalculatorBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentCreditCalculatorBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast narrows the ViewDataBinding returned for R.layout.content_credit_calculator to this
    // abstract type.
    return (ContentCreditCalculatorBinding)bind(component, view, R.layout.content_credit_calculator);
  }
}
