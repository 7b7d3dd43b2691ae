/*
 * Exposes the schedule list's ListView and its SwipeRefreshLayout as typed fields, and offers
 * static factories for the binding. The inflate overloads either attach to a given parent or build
 * a detached view. The bind overloads wrap a view already inflated from content_schedules. The
 * short forms pass DataBindingUtil's default component to the deprecated forms, which call
 * ViewDataBinding with the layout id.
 */
package control.smart.expensemanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import control.smart.expensemanager.R;

/**
 * Binding for content_schedules, the schedule list included by activity_schedules.
 */
public abstract class ContentSchedulesBinding extends ViewDataBinding {
  /**
   * Final and filled once in the constructor; ContentSchedulesBindingImpl passes its slot 2 view
   * here.
   */
  @NonNull
  public final ListView listviewSchedules;

  /**
   * Filled from slot 1 of ContentSchedulesBindingImpl's mapped views.
   */
  @NonNull
  public final SwipeRefreshLayout swiperefreshSchedules;

  protected ContentSchedulesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ListView listviewSchedules, SwipeRefreshLayout swiperefreshSchedules) {
    // The subclass passes 0 local fields, so the base class allocates no observers.
    super(_bindingComponent, _root, _localFieldCount);
    this.listviewSchedules = listviewSchedules;
    this.swiperefreshSchedules = swiperefreshSchedules;
  }

  @NonNull
  public static ContentSchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the view to root; false only borrows root's layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentSchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ContentSchedulesBinding>inflateInternal(inflater, R.layout.content_schedules, root, attachToRoot, component);
  }

  @NonNull
  public static ContentSchedulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ContentSchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned view is detached and its layout_ attributes are not
    // applied against a container.
    return ViewDataBinding.<ContentSchedulesBinding>inflateInternal(inflater, R.layout.content_schedules, null, false, component);
  }

  /**
   * Binds an already inflated view; the view must come from content_schedules.
   */
  public static ContentSchedulesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentSchedulesBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast holds only for a view inflated from content_schedules, since the base bind chooses
    // the binding by this layout id.
    return (ContentSchedulesBinding)bind(component, view, R.layout.content_schedules);
  }
}
