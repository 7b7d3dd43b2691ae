/*
 * Gives callers typed access to the report's BarChart. It also offers static ways to obtain the
 * binding: inflating content_expenses_for_category_report, or wrapping a view already inflated
 * from it. Each short overload supplies DataBindingUtil's default component and forwards to its
 * deprecated twin, which calls ViewDataBinding's inflate or bind with this layout id.
 * ContentExpensesForCategoryReportBindingImpl does the view lookup and passes the chart up.
 */
package control.smart.expensemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.github.mikephil.charting.charts.BarChart;

import control.smart.expensemanager.R;

/**
 * Binding for content_expenses_for_category_report, the chart included by
 * activity_expenses_for_category_report.
 */
public abstract class ContentExpensesForCategoryReportBinding extends ViewDataBinding {
  /**
   * Final and set once by the constructor from the view that the subclass found through the chart
   * id.
   */
  @NonNull
  public final BarChart chart;

  protected ContentExpensesForCategoryReportBinding(Object _bindingComponent, View _root,
      int _localFieldCount, BarChart chart) {
    // The local field count tells the base class how many observable slots to allocate; the
    // subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.chart = chart;
  }

  @NonNull
  public static ContentExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id fixes which XML is inflated, and the result is cast to this type.
    return ViewDataBinding.<ContentExpensesForCategoryReportBinding>inflateInternal(inflater, R.layout.content_expenses_for_category_report, root, attachToRoot, component);
  }

  @NonNull
  public static ContentExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentExpensesForCategoryReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the returned view is detached and its layout_ attributes have no container
    // to resolve against.
    return ViewDataBinding.<ContentExpensesForCategoryReportBinding>inflateInternal(inflater, R.layout.content_expenses_for_category_report, null, false, component);
  }

  /**
   * Binds an already inflated view; the view must come from content_expenses_for_category_report.
   */
  public static ContentExpensesForCategoryReportBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentExpensesForCategoryReportBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only for a view inflated from this layout, since the base bind picks the
    // binding by the layout id given.
    return (ContentExpensesForCategoryReportBinding)bind(component, view, R.layout.content_expenses_for_category_report);
  }
}
