/*
 * Drives the app's history page end to end under Robolectric. Each test registers through the base
 * class, adds transactions with `Expense.AddExpense`, opens the history tab and changes the filter
 * by tapping through the filter screen. It then reads the list adapter, the total labels, the
 * filter chips, the category chart or the exported workbook. Filter, list and balance state lives
 * in static fields of the app's classes, so `resetHistoryStatics` clears it before every test.
 * Helpers that read the list poll with `waitFor` before asserting, because the list can fill in
 * after a tap returns.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.greenfrvr.hashtagview.HashtagView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import control.smart.expensemanager.Activities.ExpenseFilterActivity;
import control.smart.expensemanager.Activities.ExpensesForCategoryReportActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.Entities.GroupAppliedReportEntity;
import control.smart.expensemanager.Enums.BalanceType;
import control.smart.expensemanager.Fragments.ExpenseFragment;
import control.smart.expensemanager.Fragments.HomeFragment;
import jxl.Sheet;
import jxl.Workbook;

/** The history page with its filter screen and reports, and the Excel export. */
public class HistoryTest extends AppTestBase {

    /**
     * Category ids as passed to `AddExpense`. The tests expect FOOD to be named "Food", with
     * GROCERIES counted under it. They expect RENT and UTILITIES to be counted under HOUSING.
     */
    private static final int FOOD = 1;
    private static final int GROCERIES = 2;
    private static final int TRANSPORT = 4;
    private static final int HOUSING = 7;
    private static final int RENT = 8;
    private static final int UTILITIES = 9;
    private static final int SALARY = 15;

    /**
     * The activity that `open` registers. Every helper that reads the history list, chips or
     * totals looks them up here.
     */
    private MainActivity main;

    /**
     * Clears the static filter, the cached lists and the balance info. It puts the balance type
     * back to monthly and the date template back to this month. Without this, a filter or grouping
     * left by one test would still apply when the next test opens the history page.
     */
    @Before
    public void resetHistoryStatics() {
        Expense.CurrentExpenseFilter = null;
        Expense.data = null;
        ExpenseFragment.Expenses = null;
        ExpenseFragment.groupAppliedReportEntities = null;
        HomeFragment.currentWidgetBalanceInfo = null;
        MainActivity.balanceType = BalanceType.Monthly;
        ExpenseFilterActivity.currentdatefiltertemplate = ExpenseFilterActivity.DateFilterTemplate.ThisMonth;
    }

    @Test
    public void historyListsFiltersGroupsAndReportsThroughTheAppsScreens() throws Exception {
        // This test expects the page to open on this month, with lunch 25, market 15, pay 100 and
        // a cash payment of 40. The payment of 7 dated two months ago falls outside that range.
        open();
        add(FOOD, 25, day(0), false, "lunch", "#work");
        add(GROCERIES, 15, day(0), false, "market", "#home");
        add(SALARY, 100, day(0), true, "pay", "");
        add(FOOD, 7, twoMonthsAgo(), false, "old", "");
        // This payment goes through the payment screen without a category, so it later shows up
        // under the drawer's uncategorized item.
        main.findViewById(R.id.fab_main_addpayment).performClick();
        PaymentActivity pay = (PaymentActivity) Launcher.next(3000);
        ((EditText) pay.findViewById(R.id.add_pymnt_amount)).setText("40");
        ((EditText) pay.findViewById(R.id.add_pymnt_narrative)).setText("taxi");
        pay.findViewById(R.id.fab_payment_accept).performClick();
        idle(100);

        // The history opens on the home page's period, this month.
        showHistory();
        assertList("lunch", "market", "pay", "taxi");
        // Incomes are 100, from pay. Expenses are 25 + 15 + 40 = 80, shown with a minus sign.
        assertTotals("100.00", "-80.00");

        ExpenseFilterActivity filter = openFilter();
        filter.findViewById(R.id.fltr_type_expenses).performClick();
        // Market is in Groceries, yet it passes the Food filter, so the category filter takes in
        // sub-categories. Taxi has no category and drops out, giving expenses of 25 + 15 = 40.
        pickCategory(filter, "Food");
        accept(filter);
        assertList("lunch", "market");
        assertTotals("0.00", "-40.00");
        // Chip order is the category, then this month's range, then the type.
        assertChips("Food", range(firstOfMonth(), lastOfMonth()), AppLanguages.Read("lbl_expense_type"));

        // The filter screen shows the filter in force; grouping by category sums each category.
        filter = openFilter();
        assertTrue(((android.widget.RadioButton) filter.findViewById(R.id.fltr_type_expenses)).isChecked());
        assertEquals("Food", ((Spinner) filter.findViewById(R.id.sp_choose_category_efa)).getSelectedItem().toString());
        filter.findViewById(R.id.chb_fltr_grp_by_category).performClick();
        accept(filter);
        // Rows read "category|date|count|incomes|expenses|balance". No date grouping is on, so the
        // date is "-".
        assertGroups("Food|-|1|0.0|-25.0|-25.0", "Groceries|-|1|0.0|-15.0|-15.0");
        assertTotals("0.00", "-40.00");

        // The drawer's uncategorized item lists the transactions without a category, of any date.
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Triggers the drawer item's action directly, without opening the drawer. The
        // uncategorized view ignores the this-month range, so only taxi, which has no category, is
        // listed.
        nav.getMenu().performIdentifierAction(R.id.nav_uncategorized, 0);
        idle(300);
        assertList("taxi");
        assertChips(AppLanguages.Read("title_uncategorized"));

        // The categories page's chart item draws a category's (and its sub-categories') months.
        ((BottomNavigationView) main.findViewById(R.id.bottomnavview)).setSelectedItemId(R.id.navigation_categories);
        idle(300);
        // The chart item asks for a category in a list dialog whose entries read "id: name". The
        // loop finds the "1: Food" entry by that text.
        shadowOf(main).clickMenuItem(R.id.menu_category_chart);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter cats = pick.getListView().getAdapter();
        // Stays -1 if no entry matches, and the click then fails on that position.
        int food = -1;
        for (int i = 0; i < cats.getCount(); i++)
            if (cats.getItem(i).toString().equals(FOOD + ": Food"))
                food = i;
        pick.getListView().performItemClick(null, food, food);
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof ExpensesForCategoryReportActivity);
        BarChart chart = next.findViewById(R.id.chart);
        // Two bars, one per month that has data. Food two months ago is 7. This month is lunch 25
        // + market 15 = 40, with Groceries counted under Food and taxi left out.
        BarDataSet bars = chartData(chart).getDataSets().get(0);
        assertEquals(2, bars.getEntryCount());
        assertEquals(7f, bars.getEntryForIndex(0).getY(), 0.001);
        assertEquals(40f, bars.getEntryForIndex(1).getY(), 0.001);
        // The axis labels months as "MM-yyyy", and the two bars sit at x = 1 and x = 2.
        assertEquals(month(twoMonthsAgo()), chart.getXAxis().getValueFormatter().getAxisLabel(1, chart.getXAxis()));
        assertEquals(month(day(0)), chart.getXAxis().getValueFormatter().getAxisLabel(2, chart.getXAxis()));
    }

    @Test
    public void exportWritesTheListAsAWorkbookAndOffersToOpenOrShareIt() throws Exception {
        open();
        // Gift has category 0 and is dated 40 days back, so it only lists once the date filter is
        // removed.
        add(FOOD, 25.5, day(0), false, "lunch", "#work");
        add(0, 100, day(-40), true, "gift", "");
        showHistory();
        ExpenseFilterActivity filter = openFilter();
        pickTemplate(filter, R.id.dft_nofilter);
        accept(filter);
        assertList("gift", "lunch");

        // The export target under external storage, named after the localized app name. It must
        // not exist before the export click.
        File xls = new File(Environment.getExternalStorageDirectory(), "Expense Manager/" + AppLanguages.Read("app_name") + ".xls");
        assertFalse(xls.exists());
        shadowOf(main).clickMenuItem(R.id.menu_history_export);
        assertTrue(xls.exists());
        Workbook book = Workbook.getWorkbook(xls);
        Sheet sheet = book.getSheet(0);
        // The sheet is named after today's date. The title goes in row 0, headers in row 2 and
        // data from row 3, newest first.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(new java.util.Date()), sheet.getName());
        assertEquals(AppLanguages.Read("app_name"), sheet.getCell(0, 0).getContents());
        assertEquals(AppLanguages.Read("excl_head_date") + "|" + AppLanguages.Read("category") + "|"
                + AppLanguages.Read("excl_head_amount") + "|" + AppLanguages.Read("excl_head_currency") + "|"
                + AppLanguages.Read("excl_head_narrative") + "|" + AppLanguages.Read("excl_head_hashtag"), row(sheet, 2));
        // Expenses are written negative (25.5 becomes -25.5) and incomes positive. A transaction
        // without a category gets the uncategorized label, and an empty hashtag cell reads as "".
        assertEquals(slash(day(0)) + "|Food|-25.5|USD|lunch|#work", row(sheet, 3));
        assertEquals(slash(day(-40)) + "|" + AppLanguages.Read("lbl_uncategorized") + "|100|USD|gift|", row(sheet, 4));
        // Five rows in all: title, row 1, header and the two transactions.
        assertEquals(5, sheet.getRows());
        book.close();

        Application app = RuntimeEnvironment.getApplication();
        // The export click leaves a popup menu open. Its launch option starts an ACTION_VIEW on
        // the file URI, typed as an Excel sheet.
        clickExportOption(R.id.launch_excell);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(xls), view.getData());
        assertEquals("application/vnd.ms-excel", view.getType());
        // The share option wraps an ACTION_SEND, with the file URI as its stream, in a chooser
        // intent.
        clickExportOption(R.id.share_excell);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("file://" + xls, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void exportWithoutDataOrWithoutAViewerShowsTheMessages() throws Exception {
        open();
        showHistory();
        // With no transactions the export shows the no-data toast instead of writing a file.
        shadowOf(main).clickMenuItem(R.id.menu_history_export);
        assertEquals(AppLanguages.Read("msg_no_data_found"), ShadowToast.getTextOfLatestToast());

        add(FOOD, 5, day(0), false, "tea", "");
        // Refresh reloads the list so the transaction added after the page opened shows up.
        shadowOf(main).clickMenuItem(R.id.menu_expenses_refresh);
        assertList("tea");
        shadowOf(main).clickMenuItem(R.id.menu_history_export);
        // With this Robolectric setting, starting an activity that nothing resolves throws, so the
        // app's missing-viewer toast path is taken.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        clickExportOption(R.id.launch_excell);
        assertEquals(AppLanguages.Read("msg_no_excell_app"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterScreenCombinesNarrativeHashtagsTypeAndPhotoAndAChipTapDropsItsFilter() throws Exception {
        open();
        // Hashtags are space-separated in one string. Pay also carries #work, so only the type
        // choice later separates it from the first entry.
        add(FOOD, 10, day(0), false, "Lunch with Bob", "#work #food");
        add(FOOD, 20, day(0), false, "dinner", "#food");
        // The bitmap is set only around adding bus, so bus is the one transaction with a photo. It
        // is cleared again so later adds carry none.
        PaymentActivity.SelectedImage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        add(TRANSPORT, 30, day(0), false, "bus", "");
        PaymentActivity.SelectedImage = null;
        add(SALARY, 100, day(0), true, "pay", "#work");
        showHistory();
        // Without this refresh the page would still show the list from before these adds.
        shadowOf(main).clickMenuItem(R.id.menu_expenses_refresh);
        assertList("Lunch with Bob", "bus", "dinner", "pay");

        // The narrative matches any part of the text, in any case.
        ExpenseFilterActivity filter = openFilter();
        // "LUNCH" matches the narrative that starts with "Lunch", so the narrative match ignores
        // case.
        text(filter, R.id.edt_fltr_narrative).setText("LUNCH");
        accept(filter);
        assertList("Lunch with Bob");

        // Every hashtag typed must be on the transaction.
        filter = openFilter();
        assertEquals("LUNCH", text(filter, R.id.edt_fltr_narrative).getText().toString());
        text(filter, R.id.edt_fltr_narrative).setText("");
        // Dinner has #food but not #work, so it drops out. Every typed tag must be present.
        text(filter, R.id.edt_fltr_hashtags).setText("#work #food");
        accept(filter);
        assertList("Lunch with Bob");
        filter = openFilter();
        assertEquals("#work #food", text(filter, R.id.edt_fltr_hashtags).getText().toString());
        text(filter, R.id.edt_fltr_hashtags).setText("#work");
        // #work matches both the first entry and pay. Restricting to incomes leaves only pay.
        filter.findViewById(R.id.fltr_type_incomes).performClick();
        accept(filter);
        assertList("pay");

        // Reset drops the filter; then the photo choice keeps or leaves out transactions with a photo.
        filter = openFilter();
        // The reset item applies at once and empties the filter fields, with no accept tap needed.
        shadowOf(filter).clickMenuItem(R.id.menu_filter_dialog_reset);
        idle(100);
        assertList("Lunch with Bob", "bus", "dinner", "pay");
        filter = openFilter();
        assertEquals("", text(filter, R.id.edt_fltr_hashtags).getText().toString());
        pickPhoto(filter, R.id.photo_filter_onlyphoto);
        accept(filter);
        assertList("bus");
        filter = openFilter();
        // The photo field shows the localized text of the chosen option.
        assertEquals(AppLanguages.Read("onlyphoto"), text(filter, R.id.edt_fltr_photo).getText().toString());
        // Without photo, together with the expense type, removes bus (it has a photo) and pay (an
        // income).
        pickPhoto(filter, R.id.photo_filter_withoutphoto);
        filter.findViewById(R.id.fltr_type_expenses).performClick();
        accept(filter);
        assertList("Lunch with Bob", "dinner");

        // Tapping the type chip drops only the type filter.
        HashtagView chips = main.findViewById(R.id.ef_hashtag_view);
        // Finds the type chip by its text and taps it. The tap removes only the type filter, so
        // pay comes back while the range and the without-photo choice stay.
        for (int i = 0; i < chips.getChildCount(); i++)
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(AppLanguages.Read("lbl_expense_type")))
                chips.getChildAt(i).performClick();
        idle(100);
        assertList("Lunch with Bob", "dinner", "pay");
        assertChips(range(firstOfMonth(), lastOfMonth()));
    }

    @Test
    public void aChipTapAfterSeveralRefreshesReloadsTheListOnce() throws Exception {
        open();
        add(FOOD, 10, day(0), false, "lunch", "");
        add(FOOD, 20, lastYear(), false, "old", "");
        showHistory();
        // Two refreshes before the chip tap. The broadcast count below checks that they do not
        // make the tap reload the list more than once.
        shadowOf(main).clickMenuItem(R.id.menu_expenses_refresh);
        shadowOf(main).clickMenuItem(R.id.menu_expenses_refresh);
        assertList("lunch");
        assertChips(range(firstOfMonth(), lastOfMonth()));
        List<String> sent = new ArrayList<>();
        // Records the "action" extra of each local broadcast sent on "custom-event-name" after
        // this point.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("action"));
            }
        }, new IntentFilter("custom-event-name"));

        ((HashtagView) main.findViewById(R.id.ef_hashtag_view)).getChildAt(0).performClick();
        idle(100);
        assertList("lunch", "old");
        assertEquals(Collections.singletonList("ExpenseFiltered"), sent);
    }

    @Test
    public void categoryFilterTakesInSubcategoriesAndStaysSetWhenTheFilterIsReopened() throws Exception {
        open();
        add(HOUSING, 50, day(0), false, "house", "");
        add(RENT, 30, day(0), false, "rent", "");
        add(UTILITIES, 20, day(0), false, "power", "");
        add(FOOD, 5, day(0), false, "tea", "");
        showHistory();
        shadowOf(main).clickMenuItem(R.id.menu_expenses_refresh);

        ExpenseFilterActivity filter = openFilter();
        // Housing takes in its sub-categories: house, rent and power all list, and tea, under
        // Food, does not.
        pickCategory(filter, "Housing");
        accept(filter);
        assertList("house", "power", "rent");

        // Utilities is the last category of the spinner (sorted by name).
        filter = openFilter();
        pickCategory(filter, "Utilities");
        accept(filter);
        assertList("power");
        filter = openFilter();
        Spinner spinner = filter.findViewById(R.id.sp_choose_category_efa);
        assertEquals("Utilities", spinner.getSelectedItem().toString());
        accept(filter);
        assertList("power");

        filter = openFilter();
        // The "all categories" entry clears the category filter.
        pickCategory(filter, AppLanguages.Read("lbl_all_categories"));
        accept(filter);
        assertList("house", "power", "rent", "tea");
    }

    @Test
    public void dateTemplatesAndPickedDatesBoundTheListNewestFirst() throws Exception {
        open();
        add(FOOD, 1, day(0), false, "today", "");
        add(FOOD, 2, day(-1), false, "yesterday", "");
        add(FOOD, 3, lastMonth15(), false, "last month", "");
        add(FOOD, 4, lastYear(), false, "last year", "");
        showHistory();

        // Each template fills in its bounds; no filter leaves them empty.
        ExpenseFilterActivity filter = openFilter();
        // For every template, the start and end fields must show the range that
        // `dateTemplateRange` gives for it. No filter leaves both fields empty.
        int[] items = {R.id.dft_today, R.id.dft_yesterday, R.id.dft_tomorrow, R.id.dft_thismonth, R.id.dft_lastmonth,
                R.id.dft_nextmonth, R.id.dft_thisyear, R.id.dft_lastyear, R.id.dft_nofilter};
        for (int item : items) {
            pickTemplate(filter, item);
            String[] range = item == R.id.dft_nofilter ? new String[]{"", ""} : dateTemplateRange(item);
            assertEquals(range[0], text(filter, R.id.txt_filter_date_start).getText().toString());
            assertEquals(range[1], text(filter, R.id.txt_filter_date_end).getText().toString());
        }
        accept(filter);
        // The list sorts newest first, and with no date filter no chips are shown.
        assertOrder("today", "yesterday", "last month", "last year");
        assertChips();

        filter = openFilter();
        pickTemplate(filter, R.id.dft_yesterday);
        // The template label shows the localized name of the chosen template.
        assertEquals(AppLanguages.Read("lbl_date_template_yesterday"), text(filter, R.id.txt_current_date_template).getText().toString());
        accept(filter);
        assertOrder("yesterday");

        filter = openFilter();
        pickTemplate(filter, R.id.dft_lastmonth);
        accept(filter);
        // Yesterday is in last month only when today is the 1st. In that case the last-month
        // template lists it too.
        if (day(-1).substring(0, 7).equals(lastMonth15().substring(0, 7)))
            assertOrder("yesterday", "last month");
        else
            assertOrder("last month");

        // Dates picked by hand: all of June last year.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        filter = openFilter();
        pickDate(filter, R.id.txt_filter_date_start, year, 5, 1);
        pickDate(filter, R.id.txt_filter_date_end, year, 5, 30);
        accept(filter);
        assertOrder("last year");
        // The chip shows hand-picked bounds as "dd.MM.yyyy - dd.MM.yyyy".
        assertChips(range("01.06." + year, "30.06." + year));
    }

    @Test
    public void groupingByDateFollowsTheRangeLengthAndGroupingByTypeSplitsTheSums() throws Exception {
        open();
        add(FOOD, 10, day(0), false, "a", "");
        add(SALARY, 100, day(0), true, "b", "");
        // Another day of this month, so the per-day grouping gets two rows.
        add(FOOD, 20, otherDayThisMonth(), false, "c", "");
        add(FOOD, 1000, lastYear(), false, "d", "");
        showHistory();
        String all = AppLanguages.Read("lbl_all_categories");

        // This month (31 days or fewer): one row per day.
        ExpenseFilterActivity filter = openFilter();
        filter.findViewById(R.id.chb_fltr_grp_by_date).performClick();
        accept(filter);
        // Today's group holds a and b: 1 transaction of 100 income and 1 of 10 expense gives count
        // 2 and balance 90. The other day holds c: -20.
        assertGroupSet(all + "|" + dmy(day(0)) + "|2|100.0|-10.0|90.0", all + "|" + dmy(otherDayThisMonth()) + "|1|0.0|-20.0|-20.0");
        // Totals cover the month: income 100, expenses 10 + 20 = 30. The 1000 from last year is
        // outside.
        assertTotals("100.00", "-30.00");

        // This year: one row per month; no date filter: one row per year.
        filter = openFilter();
        assertTrue(((android.widget.CheckBox) filter.findViewById(R.id.chb_fltr_grp_by_date)).isChecked());
        pickTemplate(filter, R.id.dft_thisyear);
        accept(filter);
        assertGroupSet(all + "|" + day(0).substring(5, 7) + "-" + day(0).substring(0, 4) + "|3|100.0|-30.0|70.0");
        filter = openFilter();
        pickTemplate(filter, R.id.dft_nofilter);
        accept(filter);
        // With no date filter the groups become years. Last year's 1000 forms its own row, and
        // expenses total 10 + 20 + 1000 = 1030.
        assertGroupSet(all + "|" + day(0).substring(0, 4) + "|3|100.0|-30.0|70.0", all + "|" + lastYear().substring(0, 4) + "|1|0.0|-1000.0|-1000.0");
        assertTotals("100.00", "-1030.00");

        // By type: expenses and incomes apart; an expense row shows only its expense amount.
        filter = openFilter();
        pickTemplate(filter, R.id.dft_nofilter);
        // This click unchecks date grouping, because it was still on from before, and the next
        // click turns on type grouping.
        filter.findViewById(R.id.chb_fltr_grp_by_date).performClick();
        filter.findViewById(R.id.chb_fltr_grp_by_exp_type).performClick();
        accept(filter);
        // Type grouping gives one row for the three expenses (-1030) and one row for the income
        // (100).
        assertGroupSet(all + "|-|3|0.0|-1030.0|-1030.0", all + "|-|1|100.0|0.0|100.0");
        ListView list = main.findViewById(R.id.listview_expenses);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A group whose ExpenseType is "N" is the expense row. It must hide the income amount
            // and show the expense amount, and the income row does the opposite.
            boolean expense = "N".equals(((GroupAppliedReportEntity) list.getAdapter().getItem(i)).ExpenseType);
            assertEquals(expense ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.eli_income).getVisibility());
            assertEquals(expense ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.eli_expenses).getVisibility());
        }
        assertChips(AppLanguages.Read("groupby") + ":(" + AppLanguages.Read("lbl_income_type") + "/"
                + AppLanguages.Read("lbl_expense_type") + ")");
    }

    @Test
    public void aRecycledGroupRowShowsTheAmountsItsOwnGroupShows() throws Exception {
        open();
        add(FOOD, 10, day(0), false, "a", "");
        add(SALARY, 100, day(0), true, "b", "");
        showHistory();
        String all = AppLanguages.Read("lbl_all_categories");
        ExpenseFilterActivity filter = openFilter();
        filter.findViewById(R.id.chb_fltr_grp_by_exp_type).performClick();
        accept(filter);
        assertGroupSet(all + "|-|1|0.0|-10.0|-10.0", all + "|-|1|100.0|0.0|100.0");

        // The list view binds another group into a row it scrolled away, as it recycles rows.
        ListView list = main.findViewById(R.id.listview_expenses);
        ListAdapter adapter = list.getAdapter();
        // Finds which adapter position holds the expense group, since the order of the two groups
        // isn't fixed.
        int expense = "N".equals(((GroupAppliedReportEntity) adapter.getItem(0)).ExpenseType) ? 0 : 1;
        View row = adapter.getView(expense, null, list);
        // Passing the expense row back as convertView makes the adapter rebind the income group
        // into it. The income amount must become visible again and the expense amount hidden, so
        // visibilities are reset on each bind.
        adapter.getView(1 - expense, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.eli_income).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.eli_expenses).getVisibility());

        // Grouped by category instead, a row shows all three amounts.
        filter = openFilter();
        filter.findViewById(R.id.chb_fltr_grp_by_exp_type).performClick();
        filter.findViewById(R.id.chb_fltr_grp_by_category).performClick();
        accept(filter);
        assertGroupSet("Food|-|1|0.0|-10.0|-10.0", "Salary|-|1|100.0|0.0|100.0");
        // Rebinding the same row for a category group must show all three amounts, even after the
        // type grouping hid one of them.
        list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.eli_income).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eli_expenses).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.eli_balance).getVisibility());
    }

    // --- helpers ---

    private void open() throws InterruptedException {
        // `register` from the base class returns the main activity this test works in.
        main = register();
        idle(300);
    }

    private void showHistory() throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.bottomnavview)).setSelectedItemId(R.id.navigation_history);
        idle(300);
        // The history list fills in after the tab switch, so the helpers wait for an adapter
        // before reading it.
        waitFor(() -> ((ListView) main.findViewById(R.id.listview_expenses)).getAdapter() != null);
    }

    /**
     * Passes the numbers as strings, as `AddExpense` takes them. The date is expected in the
     * "yyyy-MM-dd" form that `dmy`, `month` and `slash` take apart.
     */
    private static void add(int category, double amount, String date, boolean income, String narrative, String tags) {
        Expense.AddExpense(Integer.toString(category), "USD", Double.toString(amount), date, narrative, income, tags, false);
    }

    /**
     * Taps the filter button and takes the next launched activity from `Launcher`, with 3000 as
     * its wait. If anything else comes up, the assert message names it.
     */
    private ExpenseFilterActivity openFilter() throws InterruptedException {
        main.findViewById(R.id.fab_expense_filter).performClick();
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof ExpenseFilterActivity);
        return (ExpenseFilterActivity) next;
    }

    /**
     * Accepting applies the filter and returns to the history page. The short idle lets that run
     * before the list is read.
     */
    private static void accept(ExpenseFilterActivity filter) {
        filter.findViewById(R.id.fab_main_filter_expense).performClick();
        idle(100);
    }

    /**
     * Selects the last entry whose text equals the name. If none matches, the spinner keeps its
     * current choice with no error.
     */
    private static void pickCategory(ExpenseFilterActivity filter, String name) {
        Spinner spinner = filter.findViewById(R.id.sp_choose_category_efa);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (spinner.getAdapter().getItem(i).toString().equals(name))
                spinner.setSelection(i);
    }

    /**
     * Tapping the template label opens a popup menu. The item is chosen by calling that menu's
     * listener directly.
     */
    private static void pickTemplate(ExpenseFilterActivity filter, int itemId) {
        filter.findViewById(R.id.txt_current_date_template).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * Works only right after an export click, since it acts on the latest popup menu shown.
     */
    private static void clickExportOption(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(50);
    }

    /** The narratives of the listed expenses, sorted (same-day rows have no fixed order). */
    private List<String> listed() {
        // Returns an empty list when there is no adapter, so waiting callers keep polling.
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listview_expenses)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A grouped list holds no expenses. The "grouped" marker can never equal a list of
            // narratives, so such a list fails the assert instead of matching.
            if (!(item instanceof Expense))
                return Collections.singletonList("grouped");
            shown.add(((Expense) item).Narrative);
        }
        Collections.sort(shown);
        return shown;
    }

    private void assertList(String... narratives) throws InterruptedException {
        // Both sides are sorted because rows of the same day come in no fixed order.
        List<String> want = new ArrayList<>(java.util.Arrays.asList(narratives));
        Collections.sort(want);
        // Polls until the list matches, then asserts again so a timeout fails with both lists in
        // the message.
        waitFor(() -> want.equals(listed()));
        assertEquals(want, listed());
    }

    /** Each row is "category|date|count|incomes|expenses|balance" ("-" for no date). */
    private void assertGroups(String... rows) throws InterruptedException {
        // Compared in adapter order, unlike `assertGroupSet`.
        List<String> want = java.util.Arrays.asList(rows);
        waitFor(() -> want.equals(groups()));
        assertEquals(want, groups());
    }

    private List<String> groups() {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listview_expenses)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A plain expense list yields the single marker "list", so it never matches expected
            // group rows.
            if (!(item instanceof GroupAppliedReportEntity))
                return Collections.singletonList("list");
            // The category name is read from a freshly inflated row view, because that is what the
            // adapter shows. The other fields come from the entity, and a null ReportDate shows as
            // "-".
            View row = adapter.getView(i, null, main.findViewById(R.id.listview_expenses));
            GroupAppliedReportEntity g = (GroupAppliedReportEntity) item;
            shown.add(((TextView) row.findViewById(R.id.eli_cat_name)).getText() + "|"
                    + (g.ReportDate == null ? "-" : g.ReportDate) + "|" + g.TransactionCount + "|" + g.Incomes + "|"
                    + g.Expenses + "|" + g.Balance);
        }
        return shown;
    }

    private void assertTotals(String income, String expense) {
        // The labels hold two-decimal text, with expenses carrying a minus sign.
        assertEquals(income, ((TextView) main.findViewById(R.id.txt_main_income_ex)).getText().toString());
        assertEquals(expense, ((TextView) main.findViewById(R.id.txt_main_expense_ex)).getText().toString());
    }

    /**
     * Compares the chip texts in their shown order. With no arguments it checks that no chips are
     * shown.
     */
    private void assertChips(String... texts) {
        HashtagView chips = main.findViewById(R.id.ef_hashtag_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++)
            shown.add(((TextView) chips.getChildAt(i)).getText().toString());
        assertEquals(java.util.Arrays.asList(texts), shown);
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Opens the photo choice popup from the photo field and calls its listener with the chosen
     * item.
     */
    private static void pickPhoto(ExpenseFilterActivity filter, int itemId) {
        filter.findViewById(R.id.edt_fltr_photo).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /**
     * Tapping the date field opens a date picker. The month is zero-based, as in `Calendar`.
     * Pressing the positive button writes the date back to the field.
     */
    private static void pickDate(Activity activity, int viewId, int year, int month, int dayOfMonth) {
        activity.findViewById(viewId).performClick();
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, dayOfMonth);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    private List<String> listedInOrder() {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.listview_expenses)).getAdapter();
        List<String> shown = new ArrayList<>();
        // Keeps adapter order so newest-first sorting can be checked. Any non-expense item shows
        // as "grouped".
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            shown.add(adapter.getItem(i) instanceof Expense ? ((Expense) adapter.getItem(i)).Narrative : "grouped");
        return shown;
    }

    private void assertOrder(String... narratives) throws InterruptedException {
        List<String> want = java.util.Arrays.asList(narratives);
        waitFor(() -> want.equals(listedInOrder()));
        assertEquals(want, listedInOrder());
    }

    private void assertGroupSet(String... rows) throws InterruptedException {
        List<String> want = new ArrayList<>(java.util.Arrays.asList(rows));
        // Both sides are sorted before comparing, since the order of the groups isn't fixed.
        Collections.sort(want);
        BooleanSupplier same = () -> {
            List<String> shown = new ArrayList<>(groups());
            Collections.sort(shown);
            return want.equals(shown);
        };
        waitFor(same);
        List<String> shown = new ArrayList<>(groups());
        Collections.sort(shown);
        assertEquals(want, shown);
    }

    /** "yyyy-MM-dd" as a day group shows it: "dd-MM-yyyy". */
    private static String dmy(String date) {
        return date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4);
    }

    private static String otherDayThisMonth() {
        Calendar c = Calendar.getInstance();
        // Uses the 1st, or the 2nd when today is the 1st, so the day always differs from today's
        // while staying in this month.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        return sql(c);
    }

    private static String lastMonth15() {
        // Setting day 15 before going back a month keeps the day from being clamped. From the
        // 31st, a month with 30 days would otherwise change the day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.add(Calendar.MONTH, -1);
        return sql(c);
    }

    /**
     * June 15 of last year. This date always falls outside this month and this year, and inside
     * the June range picked by hand.
     */
    private static String lastYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        c.set(Calendar.MONTH, Calendar.JUNE);
        c.set(Calendar.DAY_OF_MONTH, 15);
        return sql(c);
    }

    private static String row(Sheet sheet, int row) {
        StringBuilder b = new StringBuilder();
        // Joins the first six columns of the row with "|". jxl's `getCell` takes the column first,
        // then the row.
        for (int c = 0; c < 6; c++)
            b.append(c == 0 ? "" : "|").append(sheet.getCell(c, row).getContents());
        return b.toString();
    }

    private static BarData chartData(BarChart chart) throws Exception {
        // Reads the chart's data field through reflection. `setAccessible` lets it reach the field
        // even though it is not public.
        Field data = BarChart.class.getDeclaredField("mData");
        data.setAccessible(true);
        return (BarData) data.get(chart);
    }

    private static String twoMonthsAgo() {
        Calendar c = Calendar.getInstance();
        // Same day-15 step as `lastMonth15`, going back two months.
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.add(Calendar.MONTH, -2);
        return sql(c);
    }

    /** "yyyy-MM-dd" as the chart labels months: "MM-yyyy". */
    private static String month(String date) {
        return date.substring(5, 7) + "-" + date.substring(0, 4);
    }

    /** "yyyy-MM-dd" as the workbook shows dates: "dd/MM/yyyy". */
    private static String slash(String date) {
        return date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
    }

    private static String firstOfMonth() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(c.getTime());
    }

    private static String lastOfMonth() {
        Calendar c = Calendar.getInstance();
        // `getActualMaximum` gives this month's real last day: 28 or 29 in February, otherwise 30
        // or 31.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /**
     * Builds a date chip's text: both bounds joined by " - ".
     */
    private static String range(String from, String to) {
        return from + " - " + to;
    }
}
