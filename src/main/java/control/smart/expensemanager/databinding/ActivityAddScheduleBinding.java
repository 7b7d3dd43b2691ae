/*
 * Gives typed access to the views of the activity_add_schedule layout: a floating action button, a
 * toolbar and the binding of an included content layout. Every static inflate and bind factory
 * ends in ViewDataBinding's inflateInternal or bind with this layout id. The overloads without a
 * component pass DataBindingUtil's default component. The concrete subclass finds the views and
 * hands them in through the protected constructor.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import control.smart.expensemanager.R;

public abstract class ActivityAddScheduleBinding extends ViewDataBinding {
  @NonNull
  public final FloatingActionButton fabAddSchedule;

  @NonNull
  public final ContentAddScheduleBinding includedLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only a subclass can call this, and the view fields are final, so each one stays fixed for the
   * life of the binding.
   */
  protected ActivityAddScheduleBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FloatingActionButton fabAddSchedule, ContentAddScheduleBinding includedLayout,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fabAddSchedule = fabAddSchedule;
    this.includedLayout = includedLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivityAddScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot follows LayoutInflater: when true, the inflated view is added to root as a
    // child.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityAddScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAddScheduleBinding>inflateInternal(inflater, R.layout.activity_add_schedule, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAddScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityAddScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so no parent's layout parameters are applied
    // to the root view.
    return ViewDataBinding.<ActivityAddScheduleBinding>inflateInternal(inflater, R.layout.activity_add_schedule, null, false, component);
  }

  public static ActivityAddScheduleBinding bind(@NonNull View view) {
    // Wraps a view already inflated from activity_add_schedule instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAddScheduleBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAddScheduleBinding)bind(component, view, R.layout.activity_add_schedule);
  }
}
