/*
 * Drives the main screen through Robolectric. Each test registers and opens MainActivity, writes
 * expenses straight through Expense.AddExpense, then clicks toggles, menus or popups. It checks
 * the income/expense/balance widget and the category-group list by reading their TextViews.
 * HomeFragment, MainActivity and Expense keep the period, the custom bounds and the filter in
 * static fields, so these are reset before each test to stop one test's choices from changing the
 * next one's totals. The checks poll with waitFor before asserting, because the page can update
 * after a click returns. Moves to another screen are followed with Launcher.next.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.SettingsActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.CustomViews.NonScrollExpandableListView;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.Enums.BalanceType;
import control.smart.expensemanager.Fragments.HomeFragment;

/** The home page's balance widget, custom ranges and category-group report. */
public class HomeTest extends AppTestBase {

    /**
     * Category ids in the form AddExpense takes. The group assertions expect ids 1, 4 and 15 to
     * show as Food, Transport and Salary.
     */
    private static final int FOOD = 1;
    private static final int TRANSPORT = 4;
    private static final int SALARY = 15;

    /**
     * Set by open() and used by every view-reading helper, so each test must call open() before
     * anything else.
     */
    private MainActivity main;

    @Before
    public void resetHomeStatics() {
        // These statics outlive any activity. A custom range or a Daily period left over from an
        // earlier test would change every total asserted here.
        HomeFragment.currentWidgetBalanceInfo = null;
        HomeFragment.BalanceStartDate = null;
        HomeFragment.BalanceEndDate = null;
        MainActivity.balanceType = BalanceType.Monthly;
        Expense.CurrentExpenseFilter = null;
    }

    @Test
    public void homeShowsMonthTotalsAndGroupsAfterAddingAndItsMenuWorks() throws Exception {
        open();
        // This first expense goes through the payment form with no category picked, so it ends up
        // in the uncategorized group.
        main.findViewById(R.id.fab_main_addpayment).performClick();
        PaymentActivity pay = (PaymentActivity) Launcher.next(3000);
        ((EditText) pay.findViewById(R.id.add_pymnt_amount)).setText("40");
        pay.findViewById(R.id.fab_payment_accept).performClick();
        idle(100);
        assertEquals(AppLanguages.Read("msg_expense_added"), ShadowToast.getTextOfLatestToast());
        // These two rows go straight into the database, so the page only shows them after the
        // refresh menu item below.
        add(SALARY, 100, day(0), true);
        add(FOOD, 25, day(0), false);

        shadowOf(main).clickMenuItem(R.id.menu_main_refresh);
        // Income is 100, expense is 40 + 25 = 65, and the balance is 100 - 65 = 35.0.
        assertWidget("100", "65", "35.0");
        // Groups are listed by plain sum, largest first (100, 40, 25), while each row shows its
        // signed balance.
        assertGroups("Salary:100.0:1", AppLanguages.Read("lbl_uncategorized") + ":-40.0:1", "Food:-25.0:1");

        // A group expands to its expenses; a tap on one opens it for editing.
        ExpandableListAdapter groups = groupList().getExpandableListAdapter();
        // Group 1 is the uncategorized one, which holds only the 40 entered through the form.
        assertEquals(1, groups.getChildrenCount(1));
        View child = groups.getChildView(1, 0, true, null, groupList());
        assertEquals("40.0", ((TextView) child.findViewById(R.id.cgil_amount)).getText().toString());
        assertEquals(day(0), ((TextView) child.findViewById(R.id.cgil_date)).getText().toString());
        child.performClick();
        Activity edit = Launcher.next(3000);
        assertTrue(String.valueOf(edit), edit instanceof PaymentActivity);
        assertEquals("40.0", ((EditText) edit.findViewById(R.id.add_pymnt_amount)).getText().toString());
        edit.finish();

        // Pull to refresh reloads what changed behind the page.
        add(FOOD, 5, day(0), false);
        // The extra 5 is written after the page loaded, so only the refresh listener can bring it
        // in. Expense becomes 65 + 5 = 70 and the balance 30.0.
        pullToRefresh();
        assertWidget("100", "70", "30.0");

        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        Activity settings = Launcher.next(3000);
        assertTrue(String.valueOf(settings), settings instanceof SettingsActivity);
    }

    @Test
    public void periodChoiceBoundsTotalsAndGroupsToTodayThisMonthOrThisYear() throws Exception {
        open();
        // Rows fall on today (10), another day this month (20), another month this year (300
        // income) and last year (1000 income). The last-year row must never be counted.
        add(FOOD, 10, day(0), false);
        add(FOOD, 20, otherDayThisMonth(), false);
        add(SALARY, 300, otherMonthThisYear(), true);
        add(SALARY, 1000, lastYear(), true);

        main.findViewById(R.id.toggle_daily).performClick();
        // Daily keeps only today's 10. Monthly adds the 20 to give 30. Yearly adds the 300 income,
        // so the balance is 300 - 30 = 270.0.
        assertWidget("0", "10", "-10.0");
        assertGroups("Food:-10.0:1");
        main.findViewById(R.id.toggle_monthly).performClick();
        assertWidget("0", "30", "-30.0");
        assertGroups("Food:-30.0:2");
        main.findViewById(R.id.toggle_yearly).performClick();
        assertWidget("300", "30", "270.0");
        assertGroups("Salary:300.0:1", "Food:-30.0:2");
    }

    @Test
    public void customRangeFollowsTheDateTemplatesAndPickedDates() throws Exception {
        open();
        // The rows are kept so that assertCustom can recompute the expected sum for each range.
        // All of them are Food expenses with no income.
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{day(0), 10.0});
        rows.add(new Object[]{day(-1), 20.0});
        rows.add(new Object[]{fifteenth(-1), 300.0});
        rows.add(new Object[]{fifteenth(1), 50.0});
        rows.add(new Object[]{lastYear(), 1000.0});
        for (Object[] row : rows)
            add(FOOD, (Double) row[1], (String) row[0], false);

        main.findViewById(R.id.img_change_type).performClick();
        // img_change_type swaps the period radio group for the two custom date fields.
        waitFor(() -> main.findViewById(R.id.wb_rd_grp).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_custom_start_date).getVisibility());

        // Each template sets its bounds, and the totals are those of the rows within them.
        String[] labels = {"today", "yesterday", "tomorrow", "thismonth", "lastmonth", "nextmonth", "thisyear",
                "lastyear", "nofilter"};
        int[] items = {R.id.dft_today, R.id.dft_yesterday, R.id.dft_tomorrow, R.id.dft_thismonth, R.id.dft_lastmonth,
                R.id.dft_nextmonth, R.id.dft_thisyear, R.id.dft_lastyear, R.id.dft_nofilter};
        for (int i = 0; i < items.length; i++) {
            pickTemplate(items[i], "lbl_date_template_" + labels[i]);
            // "nofilter" shows the fixed bounds 1900 to 2100. Every other template is compared
            // with the dd.MM.yyyy pair that dateTemplateRange gives for it.
            String[] range = items[i] == R.id.dft_nofilter ? new String[]{"01.01.1900", "01.01.2100"} : dateTemplateRange(items[i]);
            assertEquals(labels[i], range[0], text(R.id.txt_custom_start_date));
            assertEquals(labels[i], range[1], text(R.id.txt_custom_end_date));
            // The bounds are turned into yyyy-MM-dd so they compare as strings with the stored row
            // dates.
            assertCustom(rows, iso(range[0]), iso(range[1]));
        }

        // Dates picked by hand: all of June last year.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        pickDate(R.id.txt_custom_start_date, year, 5, 1);
        pickDate(R.id.txt_custom_end_date, year, 5, 30);
        assertEquals("01.06." + year, text(R.id.txt_custom_start_date));
        assertEquals("30.06." + year, text(R.id.txt_custom_end_date));
        assertWidget("0", "1000", "-1000.0");
        assertGroups("Food:-1000.0:1");

        // Back to periods: the radio group returns and the monthly totals show again.
        main.findViewById(R.id.img_change_type).performClick();
        // Switching back restores the radio group. The totals then match this month's template
        // range again.
        waitFor(() -> main.findViewById(R.id.wb_rd_grp).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.txt_custom_start_date).getVisibility());
        String[] month = dateTemplateRange(R.id.dft_thismonth);
        assertCustom(rows, iso(month[0]), iso(month[1]));
    }

    @Test
    public void categoryGroupsSortByAmountCountOrNameAndTheSameChoiceFlipsDirection() throws Exception {
        open();
        add(FOOD, 5, day(0), false);
        add(FOOD, 5, day(0), false);
        add(TRANSPORT, 70, day(0), false);
        add(SALARY, 10, day(0), true);
        add(SALARY, 10, day(0), true);
        add(SALARY, 20, day(0), true);
        shadowOf(main).clickMenuItem(R.id.menu_main_refresh);

        // Sums are Food 10 from 2 rows, Transport 70 from 1 row and Salary 40 from 3 rows.
        String food = "Food:-10.0:2", transport = "Transport:-70.0:1", salary = "Salary:40.0:3";
        // Amount sorts by the groups' plain sums (70, 40, 10), not by the signed balance.
        assertGroups(transport, salary, food);
        // The default order is amount descending, so picking amount first flips it to ascending:
        // 10, 40, 70.
        sortBy(R.id.home_ctgrp_sortby_amount);
        assertGroups(food, salary, transport);
        // A new key starts descending (counts 3, 2, 1), and picking it again reverses to 1, 2, 3.
        sortBy(R.id.home_ctgrp_sortby_count);
        assertGroups(salary, food, transport);
        sortBy(R.id.home_ctgrp_sortby_count);
        assertGroups(transport, food, salary);
        // Name also starts descending (Transport, Salary, Food), and the second pick gives
        // alphabetical order.
        sortBy(R.id.home_ctgrp_sortby_name);
        assertGroups(transport, salary, food);
        sortBy(R.id.home_ctgrp_sortby_name);
        assertGroups(food, salary, transport);
    }

    @Test
    public void widgetTapAndGroupLongPressOpenTheHistoryForThatPeriodAndCategory() throws Exception {
        open();
        add(FOOD, 10, day(0), false);
        add(SALARY, 100, day(0), true);
        // This row from last year lies outside the monthly period, so neither history check below
        // may list it.
        add(FOOD, 7, lastYear(), false);
        shadowOf(main).clickMenuItem(R.id.menu_main_refresh);
        assertGroups("Salary:100.0:1", "Food:-10.0:1");

        main.findViewById(R.id.homewgbal).performClick();
        idle(300);
        // Page 4 of the pager is the expense history. The widget tap filters it to the current
        // period, so it shows the 100 and the 10 but not the 7.
        assertEquals(4, main.viewPager.getCurrentItem());
        assertHistory(100.0, 10.0);

        // With the first group open, a long press on the second group's row still means that group.
        ((BottomNavigationView) main.findViewById(R.id.bottomnavview)).setSelectedItemId(R.id.navigation_home);
        // With Salary expanded, the flat positions are 0 for the Salary header, 1 for its single
        // child and 2 for the Food header. The long press at position 2 must therefore resolve to
        // Food and show only its 10.
        groupList().expandGroup(0);
        groupList().getOnItemLongClickListener().onItemLongClick(groupList(), null, 2, 0);
        idle(300);
        assertEquals(4, main.viewPager.getCurrentItem());
        assertHistory(10.0);
    }

    // --- helpers ---

    private void open() throws InterruptedException {
        main = register();
        // The income text carries the account currency once the page has loaded, so this waits for
        // the first render.
        waitFor(() -> text(R.id.txt_main_income).endsWith(MainActivity.SelectedAccount.Currency));
    }

    /** The pull gesture of the swipe layout ends in its listener's onRefresh. */
    private void pullToRefresh() throws Exception {
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // field. This only works while the library keeps that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swiperefresh_home))).onRefresh();
    }

    private NonScrollExpandableListView groupList() {
        return main.findViewById(R.id.expan_view_group_items);
    }

    /** The amounts the history page lists, in any order. */
    private void assertHistory(Double... amounts) throws InterruptedException {
        // The list is copied into an ArrayList because asList gives a fixed-size list. Both sides
        // are sorted, so the order on screen is ignored.
        List<Double> want = new ArrayList<>(java.util.Arrays.asList(amounts));
        Collections.sort(want);
        // waitFor polls until the page matches. The assertEquals after it then fails with a
        // readable diff if it never does.
        waitFor(() -> want.equals(history()));
        assertEquals(want, history());
    }

    private List<Double> history() {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listview_expenses)).getAdapter();
        List<Double> shown = new ArrayList<>();
        // A missing adapter counts as an empty list, so the polling keeps going instead of
        // throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            shown.add(((Expense) adapter.getItem(i)).Amount);
        Collections.sort(shown);
        return shown;
    }

    private static void add(int category, double amount, String date, boolean income) {
        // The amount is sent as Double.toString, so 25 becomes "25.0". The currency is fixed and
        // the other text fields are empty.
        Expense.AddExpense(Integer.toString(category), "USD", Double.toString(amount), date, "", income, "", false);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void assertWidget(String income, String expense, String balance) throws InterruptedException {
        // Each widget text is the value, a space and the account currency. Income and expense are
        // whole numbers, while the balance keeps ".0".
        String cur = " " + MainActivity.SelectedAccount.Currency;
        waitFor(() -> text(R.id.txt_main_income).equals(income + cur) && text(R.id.txt_main_expense).equals(expense + cur)
                && text(R.id.txt_main_balance).equals(balance + cur));
        assertEquals(income + cur, text(R.id.txt_main_income));
        assertEquals(expense + cur, text(R.id.txt_main_expense));
        assertEquals(balance + cur, text(R.id.txt_main_balance));
    }

    /** Each expected group is "name:balance:count", in the shown order. */
    private void assertGroups(String... expected) throws InterruptedException {
        String want = String.join(" | ", expected);
        // groups() returns "" while there is no adapter, so the wait simply keeps polling until
        // the list appears.
        waitFor(() -> want.equals(groups()));
        assertEquals(want, groups());
    }

    private String groups() {
        ExpandableListAdapter adapter = groupList().getExpandableListAdapter();
        if (adapter == null)
            return "";
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // A fresh group view is built from the adapter for each group, and the three labels
            // are joined as name:balance:count.
            View row = adapter.getGroupView(i, false, null, groupList());
            shown.add(((TextView) row.findViewById(R.id.cgl_cat_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.cgl_amount)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.cgl_exp_count)).getText());
        }
        return String.join(" | ", shown);
    }

    private void sortBy(int itemId) {
        main.findViewById(R.id.img_home_sort_catgroup).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup just shown by the click is read back from the shadow, and its listener is
        // called with the chosen item as a menu tap would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private void pickTemplate(int itemId, String labelKey) {
        main.findViewById(R.id.txt_current_date_template).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // The template label changing to the picked item's text confirms that the popup choice was
        // applied.
        assertEquals(AppLanguages.Read(labelKey), text(R.id.txt_current_date_template));
    }

    private void pickDate(int viewId, int year, int month, int dayOfMonth) {
        main.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the date and then pressing the positive button passes the date to the app's
        // picker listener. The idle call lets the page update afterwards.
        dialog.updateDate(year, month, dayOfMonth);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /** dd.MM.yyyy as yyyy-MM-dd. */
    private static String iso(String date) {
        // Takes the year from index 6 onward, the month from 3 to 5 and the day from 0 to 2.
        return date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
    }

    /** The custom totals are the rows (all expenses) dated from..to. */
    private void assertCustom(List<Object[]> rows, String from, String to) throws InterruptedException {
        double sum = 0;
        for (Object[] row : rows) {
            String date = (String) row[0];
            // Both bounds are inclusive. The string comparison works because every date here is
            // yyyy-MM-dd.
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0)
                sum += (Double) row[1];
        }
        // The expense shows as a whole number, such as "30" for a sum of 30.0, and the balance as
        // "-30.0". Writing 0 - sum keeps an empty range at "0.0", where -sum would give "-0.0".
        assertWidget("0", Long.toString((long) sum), Double.toString(0 - sum));
    }

    private static String otherDayThisMonth() {
        Calendar c = Calendar.getInstance();
        // Picks the 1st, or the 2nd when today is the 1st, so the date stays in this month but
        // never falls on today.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        return sql(c);
    }

    private static String otherMonthThisYear() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 15);
        // Picks January, or December when the current month is January. Day 15 keeps the date
        // clear of month ends.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) == Calendar.JANUARY ? Calendar.DECEMBER : Calendar.JANUARY);
        return sql(c);
    }

    /** The 15th of the month months away from this one. */
    private static String fifteenth(int months) {
        Calendar c = Calendar.getInstance();
        // The day is set to 15 before adding months, so the add never has to clamp a day such as
        // the 31st.
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.add(Calendar.MONTH, months);
        return sql(c);
    }

    private static String lastYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        // 15 June of last year, the single row that the hand-picked June range in the custom-range
        // test expects.
        c.set(Calendar.MONTH, Calendar.JUNE);
        c.set(Calendar.DAY_OF_MONTH, 15);
        return sql(c);
    }
}
