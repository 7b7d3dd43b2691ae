/*
 * Gives typed access to the views of the activity_credit_calculator layout: an app bar, a toolbar
 * and the binding of an included content layout. Each static inflate and bind factory ends in
 * ViewDataBinding's inflateInternal or bind with this layout id. The overloads without a component
 * pass DataBindingUtil's default component. The concrete subclass locates the views and hands them
 * in through the protected constructor.
 */
package control.smart.expensemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import control.smart.expensemanager.R;

public abstract class ActivityCreditCalculatorBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final ContentCreditCalculatorBinding includedLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only a subclass calls this; the final fields fix each view for the life of the binding.
   */
  protected ActivityCreditCalculatorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppBarLayout appbar, ContentCreditCalculatorBinding includedLayout,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appbar = appbar;
    this.includedLayout = includedLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, LayoutInflater adds the inflated view to root as a child.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCreditCalculatorBinding>inflateInternal(inflater, R.layout.activity_credit_calculator, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCreditCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attaching, so no parent's layout parameters are applied to the inflated
    // root.
    return ViewDataBinding.<ActivityCreditCalculatorBinding>inflateInternal(inflater, R.layout.activity_credit_calculator, null, false, component);
  }

  public static ActivityCreditCalculatorBinding bind(@NonNull View view) {
    // Wraps a view already inflated from activity_credit_calculator rather than inflating a new
    // one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCreditCalculatorBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityCreditCalculatorBinding)bind(component, view, R.layout.activity_credit_calculator);
  }
}
