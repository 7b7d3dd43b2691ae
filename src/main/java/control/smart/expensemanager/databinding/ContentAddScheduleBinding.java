/*
 * Holds direct references to the eight views of the content_add_schedule form (an EditText, a
 * Spinner, a RadioGroup, three RadioButtons and two TextViews) and offers static factories that
 * either inflate that layout or wrap a view already inflated from it. The constructor only stores
 * what it is handed, and a subclass such as ContentAddScheduleBindingImpl decides which mapped
 * view fills each parameter. Every factory ends in ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind with R.layout.content_add_schedule.
 */
package control.smart.expensemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import control.smart.expensemanager.R;

/**
 * Binding for content_add_schedule, the schedule form included by activity_add_schedule.
 */
public abstract class ContentAddScheduleBinding extends ViewDataBinding {
  @NonNull
  public final EditText edtScheduleDescription;

  @NonNull
  public final RadioButton fltrTypeDaily;

  @NonNull
  public final RadioButton fltrTypeMonthly;

  @NonNull
  public final RadioButton fltrTypeWeekly;

  @NonNull
  public final RadioGroup fltrWbRdGrp;

  @NonNull
  public final Spinner spinnerScheduleTemplates;

  @NonNull
  public final TextView txtFilterDateEnd;

  @NonNull
  public final TextView txtFilterDateStart;

  /**
   * Parameters run in alphabetical field order, not layout order, so a caller must match them by
   * name: ContentAddScheduleBindingImpl passes bindings[6] for fltrTypeMonthly before bindings[5]
   * for fltrTypeWeekly.
   */
  protected ContentAddScheduleBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText edtScheduleDescription, RadioButton fltrTypeDaily, RadioButton fltrTypeMonthly,
      RadioButton fltrTypeWeekly, RadioGroup fltrWbRdGrp, Spinner spinnerScheduleTemplates,
      TextView txtFilterDateEnd, TextView txtFilterDateStart) {
    // The local field count sizes the superclass's observer slots; ContentAddScheduleBindingImpl
    // passes 0 because it watches nothing.
    super(_bindingComponent, _root, _localFieldCount);
    this.edtScheduleDescription = edtScheduleDescription;
    this.fltrTypeDaily = fltrTypeDaily;
    this.fltrTypeMonthly = fltrTypeMonthly;
    this.fltrTypeWeekly = fltrTypeWeekly;
    this.fltrWbRdGrp = fltrWbRdGrp;
    this.spinnerScheduleTemplates = spinnerScheduleTemplates;
    this.txtFilterDateEnd = txtFilterDateEnd;
    this.txtFilterDateStart = txtFilterDateStart;
  }

  /**
   * Uses the default binding component; the overloads taking a component are deprecated.
   */
  @NonNull
  public static ContentAddScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the deprecated four-argument overload, so both paths share one inflation call.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentAddScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates the layout with its bound views; attachToRoot decides whether it is added to root.
    return ViewDataBinding.<ContentAddScheduleBinding>inflateInternal(inflater, R.layout.content_add_schedule, root, attachToRoot, component);
  }

  @NonNull
  public static ContentAddScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the two-argument overload with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentAddScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so layout params from a root are not applied.
    return ViewDataBinding.<ContentAddScheduleBinding>inflateInternal(inflater, R.layout.content_add_schedule, null, false, component);
  }

  /**
   * Binds an already inflated view; the view must come from content_add_schedule.
   */
  public static ContentAddScheduleBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentAddScheduleBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast narrows the ViewDataBinding returned for R.layout.content_add_schedule to this
    // abstract type.
    return (ContentAddScheduleBinding)bind(component, view, R.layout.content_add_schedule);
  }
}
