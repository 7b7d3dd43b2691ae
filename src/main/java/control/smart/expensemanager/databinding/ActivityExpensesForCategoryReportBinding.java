/*
 * Gives typed access to the views of the activity_expenses_for_category_report layout: a toolbar
 * and the binding of an included content layout. The static inflate and bind factories all end in
 * ViewDataBinding's inflateInternal or bind with this layout id. The overloads without a component
 * fall back to DataBindingUtil's default component. The concrete subclass finds the views and
 * supplies them through the protected constructor.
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

import control.smart.expensemanager.R;

public abstract class ActivityExpensesForCategoryReportBinding extends ViewDataBinding {
  @NonNull
  public final ContentExpensesForCategoryReportBinding includedLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only a subclass can call this, and the final fields keep each view fixed for the life of the
   * binding.
   */
  protected ActivityExpensesForCategoryReportBinding(Object _bindingComponent, View _root,
      int _localFieldCount,
      ContentExpensesForCategoryReportBinding includedLayout, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.includedLayout = includedLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true, LayoutInflater adds the inflated view to root as a child.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityExpensesForCategoryReportBinding>inflateInternal(inflater, R.layout.activity_expenses_for_category_report, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and without attaching, so no parent's layout parameters reach
    // the root view.
    return ViewDataBinding.<ActivityExpensesForCategoryReportBinding>inflateInternal(inflater, R.layout.activity_expenses_for_category_report, null, false, component);
  }

  public static ActivityExpensesForCategoryReportBinding bind(@NonNull View view) {
    // Wraps a view already inflated from activity_expenses_for_category_report instead of
    // inflating again.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityExpensesForCategoryReportBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityExpensesForCategoryReportBinding)bind(component, view, R.layout.activity_expenses_for_category_report);
  }
}
