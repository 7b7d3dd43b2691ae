/*
 * Maps the app's eight data-bound layouts to their binding classes for the data binding library.
 * getDataBinder turns a layout resource id into a small internal number through
 * INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag against the expected tag string, and
 * constructs the matching binding. getLayoutId does the reverse lookup from a tag string to a
 * resource id, and convertBrIdToString turns binding variable ids into names. collectDependencies
 * hands the library one more mapper, from the base adapters package.
 */
package control.smart.expensemanager;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import control.smart.expensemanager.databinding.ActivityAddScheduleBindingImpl;
import control.smart.expensemanager.databinding.ActivityCreditCalculatorBindingImpl;
import control.smart.expensemanager.databinding.ActivityExpensesForCategoryReportBindingImpl;
import control.smart.expensemanager.databinding.ActivitySchedulesBindingImpl;
import control.smart.expensemanager.databinding.ContentAddScheduleBindingImpl;
import control.smart.expensemanager.databinding.ContentCreditCalculatorBindingImpl;
import control.smart.expensemanager.databinding.ContentExpensesForCategoryReportBindingImpl;
import control.smart.expensemanager.databinding.ContentSchedulesBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal numbers start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can
   * mean the layout is not one of these eight.
   */
  private static final int LAYOUT_ACTIVITYADDSCHEDULE = 1;

  private static final int LAYOUT_ACTIVITYCREDITCALCULATOR = 2;

  private static final int LAYOUT_ACTIVITYEXPENSESFORCATEGORYREPORT = 3;

  private static final int LAYOUT_ACTIVITYSCHEDULES = 4;

  private static final int LAYOUT_CONTENTADDSCHEDULE = 5;

  private static final int LAYOUT_CONTENTCREDITCALCULATOR = 6;

  private static final int LAYOUT_CONTENTEXPENSESFORCATEGORYREPORT = 7;

  private static final int LAYOUT_CONTENTSCHEDULES = 8;

  /**
   * Keyed by layout resource id and valued by the LAYOUT_ constants; filled once in the static
   * block below and sized for its eight entries.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_schedule, LAYOUT_ACTIVITYADDSCHEDULE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_credit_calculator, LAYOUT_ACTIVITYCREDITCALCULATOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_expenses_for_category_report, LAYOUT_ACTIVITYEXPENSESFORCATEGORYREPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedules, LAYOUT_ACTIVITYSCHEDULES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_add_schedule, LAYOUT_CONTENTADDSCHEDULE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_credit_calculator, LAYOUT_CONTENTCREDITCALCULATOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_expenses_for_category_report, LAYOUT_CONTENTEXPENSESFORCATEGORYREPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.content_schedules, LAYOUT_CONTENTSCHEDULES);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An id not in the table yields 0, fails the test below, and the method returns null without
    // touching the view.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
            if (localizedLayoutId > 0) {
        // A view without a tag cannot be matched to a layout variant, so it is rejected with an
        // exception rather than null.
        final Object tag = view.getTag();
            if (tag == null) {
          throw new RuntimeException("view must have a tag");
        }
                // Each case accepts only its own layout's tag, the layout name plus _0, and throws
                // on any other, so a view whose tag does not match its layout id never gets a
                // binding.
                switch (localizedLayoutId) {
                  case  LAYOUT_ACTIVITYADDSCHEDULE: {
                    if ("layout/activity_add_schedule_0".equals(tag)) {
                      return new ActivityAddScheduleBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for activity_add_schedule is invalid. Received: " + tag);
                    }
                  case  LAYOUT_ACTIVITYCREDITCALCULATOR: {
                    if ("layout/activity_credit_calculator_0".equals(tag)) {
                      return new ActivityCreditCalculatorBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for activity_credit_calculator is invalid. Received: " + tag);
                    }
                  case  LAYOUT_ACTIVITYEXPENSESFORCATEGORYREPORT: {
                    if ("layout/activity_expenses_for_category_report_0".equals(tag)) {
                      return new ActivityExpensesForCategoryReportBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for activity_expenses_for_category_report is invalid. Received: " + tag);
                    }
                  case  LAYOUT_ACTIVITYSCHEDULES: {
                    if ("layout/activity_schedules_0".equals(tag)) {
                      return new ActivitySchedulesBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for activity_schedules is invalid. Received: " + tag);
                    }
                  case  LAYOUT_CONTENTADDSCHEDULE: {
                    if ("layout/content_add_schedule_0".equals(tag)) {
                      return new ContentAddScheduleBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for content_add_schedule is invalid. Received: " + tag);
                    }
                  case  LAYOUT_CONTENTCREDITCALCULATOR: {
                    if ("layout/content_credit_calculator_0".equals(tag)) {
                      return new ContentCreditCalculatorBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for content_credit_calculator is invalid. Received: " + tag);
                    }
                  case  LAYOUT_CONTENTEXPENSESFORCATEGORYREPORT: {
                    if ("layout/content_expenses_for_category_report_0".equals(tag)) {
                      return new ContentExpensesForCategoryReportBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for content_expenses_for_category_report is invalid. Received: " + tag);
                    }
                  case  LAYOUT_CONTENTSCHEDULES: {
                    if ("layout/content_schedules_0".equals(tag)) {
                      return new ContentSchedulesBindingImpl(component, view);
                    }
                          throw new IllegalArgumentException("The tag for content_schedules is invalid. Received: " + tag);
                    }
                }
            }
    // Reached only for unknown layout ids, since each switch case returns or throws.
    return null;
  }

  /**
   * A null or empty array returns null at once, and an untagged first view throws. The switch has
   * no cases, so even a known layout id with a tagged first view returns null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
          return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
          final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
                switch (localizedLayoutId) {
                }
        }
        return null;
      }

  @Override
  public int getLayoutId(String tag) {
    // Reverse of the getDataBinder check: a tag such as layout/content_schedules_0 gives that
    // layout's resource id, and a null or unknown tag gives 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, as _all; SparseArray.get returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Builds a new list on each call holding a single base adapters mapper.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * As a static nested holder, its table is filled when the class is first used, the first time
   * convertBrIdToString runs.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Maps tag strings to layout resource ids, the inverse of the tags checked in getDataBinder;
   * like InnerBrLookup, it is filled on first access.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_add_schedule_0", R.layout.activity_add_schedule);
      sKeys.put("layout/activity_credit_calculator_0", R.layout.activity_credit_calculator);
      sKeys.put("layout/activity_expenses_for_category_report_0", R.layout.activity_expenses_for_category_report);
      sKeys.put("layout/activity_schedules_0", R.layout.activity_schedules);
      sKeys.put("layout/content_add_schedule_0", R.layout.content_add_schedule);
      sKeys.put("layout/content_credit_calculator_0", R.layout.content_credit_calculator);
      sKeys.put("layout/content_expenses_for_category_report_0", R.layout.content_expenses_for_category_report);
      sKeys.put("layout/content_schedules_0", R.layout.content_schedules);
    }
  }
}
