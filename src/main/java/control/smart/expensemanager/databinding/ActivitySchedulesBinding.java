/*
 * Gives typed access to the views of the activity_schedules layout: a floating action button, a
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

public abstract class ActivitySchedulesBinding extends ViewDataBinding {
  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ContentSchedulesBinding includedLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only a subclass calls this; because the fields are final, each view stays fixed for the
   * binding's life.
   */
  protected ActivitySchedulesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FloatingActionButton fab, ContentSchedulesBinding includedLayout, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fab = fab;
    this.includedLayout = includedLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public static ActivitySchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // If attachToRoot is true, LayoutInflater adds the inflated view to root as a child.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySchedulesBinding>inflateInternal(inflater, R.layout.activity_schedules, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySchedulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivitySchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so no parent's layout parameters apply to the
    // root.
    return ViewDataBinding.<ActivitySchedulesBinding>inflateInternal(inflater, R.layout.activity_schedules, null, false, component);
  }

  public static ActivitySchedulesBinding bind(@NonNull View view) {
    // Wraps a view already inflated from activity_schedules instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySchedulesBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivitySchedulesBinding)bind(component, view, R.layout.activity_schedules);
  }
}
