/*
 * Tests the template and budget screens end to end. Each test registers to get MainActivity,
 * switches pages from the bottom navigation and opens TemplateManagement or BudgetManagement
 * through their add buttons or a row's info button. It fills the EditTexts, clicks the accept
 * buttons and takes each newly started activity from Launcher. Picking a category goes through the
 * categories page of MainActivity, which reopens the screen with the choice. Results are checked
 * on screen, in toasts and in the database through SQL helpers. The field main and the statics
 * reset in freshProcess are the state the tests share.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import control.smart.expensemanager.Activities.BudgetManagement;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.TemplateManagement;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Budget;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.Fragments.TemplateFragment;

/** Templates and budgets. */
public class TemplateBudgetTest extends AppTestBase {

    /**
     * Set by register(), either in openPage or in the test itself. pickCategory and tile read it,
     * so they work only after it is set.
     */
    private MainActivity main;

    /**
     * A fresh process: the template and budget screens keep their drafts and the template list in
     * statics.
     */
    @Before
    public void freshProcess() throws Exception {
        // These statics outlive a single test in the same JVM. Without the reset, each test would
        // start with the previous test's template list, draft, income flag or budget category.
        TemplateFragment.Templates = null;
        TemplateManagement.currentTemplate = new Template();
        TemplateManagement.IsPositive = false;
        BudgetManagement.currentbudget = new Budget();
        BudgetManagement.CategoryID = -1;
    }

    // --- templates ---------------------------------------------------------------------------

    @Test
    public void addsATemplateWithItsCategoryPickedOnTheCategoriesPage() throws Exception {
        ListView list = openPage(R.id.navigation_templates, R.id.listview_templates);
        // These are the seeded templates in the order the list shows them.
        assertEquals("[Salary, Public transport, Restaurants and cafes, Groceries]", names(list, R.id.eli_cat_name).toString());

        main.findViewById(R.id.fab_main_add_template).performClick();
        TemplateManagement manage = next(TemplateManagement.class);
        assertEquals(AppLanguages.Read("lbl_new_template"), manage.getSupportActionBar().getTitle());
        text(manage, R.id.add_pymnt_amount, "12.5");
        // pickCategory finishes the open screen and returns the reopened instance, so the variable
        // must be replaced before later reads.
        manage = pickCategory(manage, R.id.add_pymnt_category_name, "Fuel", TemplateManagement.class);
        assertEquals("Fuel", text(manage, R.id.add_pymnt_category_name));
        // The amount typed before the category round trip is still there afterwards, shown as a
        // double ("12.5").
        assertEquals("12.5", text(manage, R.id.add_pymnt_amount));
        text(manage, R.id.add_pymnt_narrative, "full tank");
        text(manage, R.id.add_payment_tags, "#car");
        manage.findViewById(R.id.fab_main_add_template).performClick();

        assertTrue(manage.isFinishing());
        String currency = MainActivity.SelectedAccount.Currency;
        // Fuel is category 5 here. printf in the helper formats the stored 12.5 as "12.50". N is
        // the type the template is stored with when the income switch is left unchecked.
        assertEquals("5|12.50|full tank|" + currency + "|N|#car|" + MainActivity.SelectedAccount.ID,
                templateRow("narrative='full tank'"));
        // Lets the main looper run so the toast and the list refresh happen before they are read.
        idle(100);
        assertEquals(AppLanguages.Read("msg_template_added"), ShadowToast.getTextOfLatestToast());
        // Saving returns to page 2 of the view pager, the templates page.
        assertEquals(2, main.viewPager.getCurrentItem());
        View row = row(list, R.id.eli_cat_name, "Fuel");
        // The list row shows the amount followed by a space and the account currency.
        assertEquals("12.5 " + currency, ((TextView) row.findViewById(R.id.eli_amount)).getText().toString());
        assertEquals("full tank", ((TextView) row.findViewById(R.id.eli_narrative)).getText().toString());
    }

    @Test
    public void tagsAndAPartlyTypedAmountBeforePickingTheCategoryAreKept() throws Exception {
        openPage(R.id.navigation_templates, R.id.listview_templates);
        main.findViewById(R.id.fab_main_add_template).performClick();
        TemplateManagement manage = next(TemplateManagement.class);
        text(manage, R.id.add_payment_tags, "#car");
        // A lone "." is not a parsable number. The test checks only that picking a category still
        // works with it and that the tags survive.
        text(manage, R.id.add_pymnt_amount, ".");
        manage = pickCategory(manage, R.id.add_pymnt_category_name, "Fuel", TemplateManagement.class);
        assertEquals("Fuel", text(manage, R.id.add_pymnt_category_name));
        assertEquals("#car", text(manage, R.id.add_payment_tags));
    }

    @Test
    public void runningATemplateOpensPaymentFilledFromItAndSavingStoresTheExpense() throws Exception {
        ListView list = openPage(R.id.navigation_templates, R.id.listview_templates);
        row(list, R.id.eli_cat_name, "Restaurants and cafes").performClick();
        PaymentActivity payment = next(PaymentActivity.class);

        assertEquals("Restaurants and cafes", text(payment, R.id.add_pymnt_category_name));
        // The template's amount is shown as a double string, so 15 reads "15.0".
        assertEquals("15.0", text(payment, R.id.add_pymnt_amount));
        // Unchecked means the template is an expense, not an income.
        assertFalse(((CompoundButton) payment.findViewById(R.id.add_payment_expensetype)).isChecked());
        payment.findViewById(R.id.fab_payment_accept).performClick();

        String[] expense = DataBaseFunctions.gettable("select category_id, printf('%.2f', amount), type, payment_date from expenses")[0];
        // The stored expense carries category 3, 15.00 and type N, and it is dated LocalDate.now()
        // in the default zone, not UTC as in the budget tests.
        assertEquals("3|15.00|N|" + LocalDate.now(), String.join("|", expense));
        // Running the template creates an expense but leaves the template in place.
        assertEquals(1, Template.LoadTemplates().stream().filter(t -> t.CategoryId == 3).count());
    }

    /** Editing keeps what the template is (here an income); deleting asks first. */
    @Test
    public void editingATemplateKeepsItsTypeAndDeletingItAsksFirst() throws Exception {
        ListView list = openPage(R.id.navigation_templates, R.id.listview_templates);
        row(list, R.id.eli_cat_name, "Salary").findViewById(R.id.eli_info).performClick();
        TemplateManagement manage = next(TemplateManagement.class);
        assertEquals(AppLanguages.Read("lbl_edit_template"), manage.getSupportActionBar().getTitle());
        assertEquals("1000.0", text(manage, R.id.add_pymnt_amount));
        // Salary is an income template, so its switch opens checked.
        assertTrue(((CompoundButton) manage.findViewById(R.id.add_payment_expensetype)).isChecked());
        text(manage, R.id.add_pymnt_amount, "1200");
        manage.findViewById(R.id.fab_main_add_template).performClick();

        // Category 15 is Salary. The empty fields between the pipes are its empty narrative and
        // hashtags, and P is kept because the edit did not touch the switch.
        assertEquals("15|1200.00||" + MainActivity.SelectedAccount.Currency + "|P||" + MainActivity.SelectedAccount.ID,
                templateRow("category_id=15"));
        idle(100);
        assertEquals(AppLanguages.Read("msg_template_edited"), ShadowToast.getTextOfLatestToast());

        row(list, R.id.eli_cat_name, "Salary").findViewById(R.id.eli_info).performClick();
        manage = next(TemplateManagement.class);
        shadowOf(manage).clickMenuItem(R.id.menu_template_delete);
        // Declining the confirmation leaves all 4 seeded templates.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, Template.LoadTemplates().size());
        shadowOf(manage).clickMenuItem(R.id.menu_template_delete);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(manage.isFinishing());
        // Accepting the confirmation removes one of the 4, leaving 3.
        assertEquals(3, Template.LoadTemplates().size());
        assertEquals(AppLanguages.Read("msg_template_removed"), ShadowToast.getTextOfLatestToast());
        assertFalse(names(list, R.id.eli_cat_name).contains("Salary"));
    }

    /** The add button opens a new template even after one was opened and left unsaved. */
    @Test
    public void addingAfterLeavingAnOpenedTemplateAddsANewOne() throws Exception {
        ListView list = openPage(R.id.navigation_templates, R.id.listview_templates);
        row(list, R.id.eli_cat_name, "Salary").findViewById(R.id.eli_info).performClick();
        TemplateManagement manage = next(TemplateManagement.class);
        // Leaves through the toolbar's home button without saving.
        shadowOf(manage).clickMenuItem(android.R.id.home);
        assertTrue(manage.isFinishing());

        main.findViewById(R.id.fab_main_add_template).performClick();
        manage = next(TemplateManagement.class);
        assertEquals(AppLanguages.Read("lbl_new_template"), manage.getSupportActionBar().getTitle());
        // The add button must show a blank, unchecked form, not the Salary draft left from the
        // opened template.
        assertEquals("", text(manage, R.id.add_pymnt_amount));
        assertFalse(((CompoundButton) manage.findViewById(R.id.add_payment_expensetype)).isChecked());
        text(manage, R.id.add_pymnt_amount, "5");
        manage.findViewById(R.id.fab_main_add_template).performClick();

        // The seeded 4 plus the new one make 5.
        assertEquals(5, Template.LoadTemplates().size());
        // Salary still reads 1000.00, so saving the new template did not overwrite the one opened
        // before.
        assertEquals("15|1000.00||" + MainActivity.SelectedAccount.Currency + "|P||" + MainActivity.SelectedAccount.ID,
                templateRow("category_id=15"));
    }

    @Test
    public void blankAmountsAreRefused() throws Exception {
        // Registers directly instead of calling openPage. This test never reads a list, so it has
        // no use for openPage's non-empty check.
        main = register();
        main.findViewById(R.id.navigation_templates).performClick();
        idle(300);
        main.findViewById(R.id.fab_main_add_template).performClick();
        TemplateManagement template = next(TemplateManagement.class);
        // No amount has been typed, so the screen shows a toast and stays open.
        template.findViewById(R.id.fab_main_add_template).performClick();
        assertEquals(AppLanguages.Read("msg_add_template_amount"), ShadowToast.getTextOfLatestToast());
        assertFalse(template.isFinishing());

        main.findViewById(R.id.navigation_budgets).performClick();
        idle(300);
        main.findViewById(R.id.fab_budget_add).performClick();
        BudgetManagement budget = next(BudgetManagement.class);
        // The amount is set to "" explicitly before accepting instead of being left as the screen
        // opened.
        text(budget, R.id.add_budget_amount, "");
        budget.findViewById(R.id.fab_budget_management_accept).performClick();
        assertEquals(AppLanguages.Read("msg_add_budget_amount"), ShadowToast.getTextOfLatestToast());
        assertFalse(budget.isFinishing());

        // Neither refusal stored anything: the seeded 4 templates and 3 budgets remain.
        assertEquals(4, Template.LoadTemplates().size());
        assertEquals(3, Budget.LoadBudgets().size());
    }

    // --- budgets -----------------------------------------------------------------------------

    @Test
    public void addsABudgetForACategoryAndShowsItsSpentPart() throws Exception {
        ListView list = openPage(R.id.navigation_budgets, R.id.listview_budget);
        // These are the seeded budgets in list order.
        assertEquals("[Food, Transport, Entertainment]", names(list, R.id.bli_cat_name).toString());

        main.findViewById(R.id.fab_budget_add).performClick();
        BudgetManagement manage = next(BudgetManagement.class);
        assertEquals(AppLanguages.Read("lbl_new_budget"), manage.getSupportActionBar().getTitle());
        // A new budget's currency field is prefilled from the selected account.
        assertEquals(MainActivity.SelectedAccount.Currency, text(manage, R.id.add_budget_currency));
        text(manage, R.id.add_budget_amount, "200");
        manage = pickCategory(manage, R.id.add_budget_category_name, "Groceries", BudgetManagement.class);
        assertEquals("Groceries", text(manage, R.id.add_budget_category_name));
        assertEquals("200.0", text(manage, R.id.add_budget_amount));
        ((RadioButton) manage.findViewById(R.id.toggle_yearly)).setChecked(true);
        manage.findViewById(R.id.fab_budget_management_accept).performClick();

        assertTrue(manage.isFinishing());
        // Groceries is category 2. Y is the yearly period and N marks a budget tied to a category,
        // not to the account.
        assertEquals("2|200.00|Y|N", budgetRow("category_id=2"));
        idle(100);
        assertEquals(AppLanguages.Read("msg_budget_added"), ShadowToast.getTextOfLatestToast());
        // Saving returns to page 3 of the view pager, the budgets page.
        assertEquals(3, main.viewPager.getCurrentItem());

        // Adds a 50 expense in category 2, dated today in UTC. The refresh menu item then reloads
        // the budget list so the row shows it.
        Expense.AddExpense("2", "X", "50", LocalDate.now(ZoneOffset.UTC).toString(), "", false, "", false);
        shadowOf(main).clickMenuItem(R.id.menu_budget_refresh);
        View row = row(list, R.id.bli_cat_name, "Groceries");
        // Waits longer than the other steps before reading the labels and the progress bar.
        idle(1100);
        assertEquals(AppLanguages.Read("yearly"), ((TextView) row.findViewById(R.id.bli_budget_type)).getText().toString());
        assertEquals("50.0", ((TextView) row.findViewById(R.id.bli_used_amount)).getText().toString());
        assertEquals("200.0", ((TextView) row.findViewById(R.id.bli_limit_amount)).getText().toString());
        // 50 spent out of a 200 limit gives 25 percent.
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.prg_budget)).getProgress());
    }

    /** With no category picked the budget covers the whole account; edit and delete it. */
    @Test
    public void aBudgetWithoutCategoryCoversTheAccountAndIsEditedAndDeleted() throws Exception {
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        ListView list = openPage(R.id.navigation_budgets, R.id.listview_budget);
        main.findViewById(R.id.fab_budget_add).performClick();
        BudgetManagement manage = next(BudgetManagement.class);
        text(manage, R.id.add_budget_amount, "500");
        ((RadioButton) manage.findViewById(R.id.toggle_lifetime)).setChecked(true);
        manage.findViewById(R.id.fab_budget_management_accept).performClick();
        // With no category picked, the budget is stored with category_id 0 and isacc Y. L is
        // lifetime.
        assertEquals("0|500.00|L|Y", budgetRow("isacc='Y'"));

        Expense.AddExpense("2", "X", "30", today, "", false, "", false);
        // Three entries: a 30 expense today in category 2, a 40 expense in 2001 in category 8, and
        // a 900 income today.
        Expense.AddExpense("8", "X", "40", "2001-02-03", "", false, "", false);
        Expense.AddExpense("15", "X", "900", today, "", true, "", false);
        shadowOf(main).clickMenuItem(R.id.menu_budget_refresh);
        View row = row(list, R.id.bli_cat_name, MainActivity.SelectedAccount.Name);
        // The lifetime account budget counts every category and every date but skips the income:
        // 30 + 40 = 70.
        assertEquals("70.0", ((TextView) row.findViewById(R.id.bli_used_amount)).getText().toString());

        row.findViewById(R.id.bli_info).performClick();
        manage = next(BudgetManagement.class);
        assertEquals(AppLanguages.Read("lbl_edit_budget"), manage.getSupportActionBar().getTitle());
        assertEquals("500.0", text(manage, R.id.add_budget_amount));
        assertTrue(((RadioButton) manage.findViewById(R.id.toggle_lifetime)).isChecked());
        text(manage, R.id.add_budget_amount, "60");
        ((RadioButton) manage.findViewById(R.id.toggle_daily)).setChecked(true);
        manage.findViewById(R.id.fab_budget_management_accept).performClick();
        // The edit changed the limit to 60 and the period to daily (D).
        assertEquals("0|60.00|D|Y", budgetRow("isacc='Y'"));
        idle(100);
        assertEquals(AppLanguages.Read("msg_budget_edited"), ShadowToast.getTextOfLatestToast());
        row = row(list, R.id.bli_cat_name, MainActivity.SelectedAccount.Name);
        // A daily budget counts only today's expense: 30. The 2001 expense and the income drop
        // out.
        assertEquals("30.0", ((TextView) row.findViewById(R.id.bli_used_amount)).getText().toString());

        row.findViewById(R.id.bli_info).performClick();
        manage = next(BudgetManagement.class);
        shadowOf(manage).clickMenuItem(R.id.menu_payment_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The account budget row is gone from the database.
        assertEquals(0, DataBaseFunctions.gettable("select id from budgets where isacc='Y'").length);
        assertEquals(AppLanguages.Read("msg_budget_removed"), ShadowToast.getTextOfLatestToast());
        // The list is back to the three seeded budgets.
        assertEquals("[Food, Transport, Entertainment]", names(list, R.id.bli_cat_name).toString());
    }

    /**
     * A budget's spent part counts the expenses (not incomes) of its category within its period:
     * today, this month, this year or ever.
     */
    @Test
    public void budgetSpentCountsItsCategorysExpensesWithinItsPeriod() throws Exception {
        // Builds four 100 limit budgets on category 7, one for each period. It adds expenses of 1,
        // 2, 4 and 8 on dates from today back to 400 days ago, plus an income of 16 and an expense
        // of 32 in category 8, which must both be ignored. Each amount is a distinct power of two,
        // so any sum shows exactly which entries were counted.
        main = register();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate yesterday = today.minusDays(1), before = today.minusDays(40), longAgo = today.minusDays(400);
        for (String type : new String[]{"D", "M", "Y", "L"}) {
            Budget budget = new Budget();
            budget.CategoryId = 7;
            budget.Type = type;
            budget.Limit = 100d;
            budget.Currency = MainActivity.SelectedAccount.Currency;
            budget.AccountId = MainActivity.SelectedAccount.ID;
            Budget.AddBudget(budget);
        }
        Expense.AddExpense("7", "X", "1", today.toString(), "", false, "", false);
        Expense.AddExpense("7", "X", "2", yesterday.toString(), "", false, "", false);
        Expense.AddExpense("7", "X", "4", before.toString(), "", false, "", false);
        Expense.AddExpense("7", "X", "8", longAgo.toString(), "", false, "", false);
        Expense.AddExpense("7", "X", "16", today.toString(), "", true, "", false);
        Expense.AddExpense("8", "X", "32", today.toString(), "", false, "", false);

        // Yesterday falls in this month except on the 1st, and 40 days ago never does. On March 15
        // this gives month = 1 + 2 = 3; on March 1 it gives 1.
        double month = 1 + (sameMonth(yesterday, today) ? 2 : 0);
        // 400 days ago is never in this year, but yesterday and 40 days ago can be. On March 15
        // this gives year = 1 + 2 + 4 = 7, and on January 1 it gives 1.
        double year = 1 + (yesterday.getYear() == today.getYear() ? 2 : 0) + (before.getYear() == today.getYear() ? 4 : 0);
        List<String> used = new ArrayList<>();
        for (Budget budget : Budget.LoadBudgets()) {
            if (budget.CategoryId == 7)
                used.add(budget.Type + "=" + budget.Used);
        }
        // Lifetime counts 1 + 2 + 4 + 8 = 15. The expected order D, M, Y, L assumes LoadBudgets
        // returns these budgets in the order they were added, and Used prints as a double, for
        // example "3.0".
        assertEquals("[D=1.0, M=" + month + ", Y=" + year + ", L=15.0]", used.toString());
    }

    // --- helpers -----------------------------------------------------------------------------

    private static boolean sameMonth(LocalDate a, LocalDate b) {
        // The year is compared too, since a Month value alone would match the same month of
        // another year.
        return a.getYear() == b.getYear() && a.getMonth() == b.getMonth();
    }

    /**
     * Registers, switches to the given page, waits 300 ms of looper time, and fails unless the
     * page's list has an adapter with at least one row.
     */
    private ListView openPage(int navigationId, int listId) throws Exception {
        main = register();
        main.findViewById(navigationId).performClick();
        idle(300);
        ListView list = main.findViewById(listId);
        assertTrue(list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Taps the category field, which closes the screen and shows the categories page; taps the
     * category there, which reopens the screen with it.
     */
    private <T extends Activity> T pickCategory(T screen, int fieldId, String category, Class<T> type) throws Exception {
        // Clicking the field finishes the open screen, and MainActivity shows page 1, the
        // categories page.
        screen.findViewById(fieldId).performClick();
        assertTrue(screen.isFinishing());
        idle(100);
        assertEquals(1, main.viewPager.getCurrentItem());
        // Polls for up to 10 seconds of wall time, running the looper and sleeping between tries,
        // because the category tiles are not there right after the page switch.
        long end = System.currentTimeMillis() + 10000;
        View tile;
        while ((tile = tile(category)) == null) {
            assertTrue("no tile " + category, System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(50);
        }
        // Clicking the tile starts the screen again, and next returns that new instance.
        tile.performClick();
        return next(type);
    }

    /**
     * Searches every group in the category list and each tile in its sub-group container for a
     * label equal to the name. It returns null when no tile matches, which pickCategory treats as
     * "not yet shown".
     */
    private View tile(String name) {
        LinearLayout groups = main.findViewById(R.id.list_category_items);
        for (int i = 0; i < groups.getChildCount(); i++) {
            ViewGroup subs = groups.getChildAt(i).findViewById(R.id.list_sub_groups);
            for (int j = 0; j < subs.getChildCount(); j++) {
                View tile = subs.getChildAt(j);
                // contentEquals compares the label's CharSequence without first turning it into a
                // String.
                if (name.contentEquals(((TextView) tile.findViewById(R.id.lbl_category_name)).getText()))
                    return tile;
            }
        }
        return null;
    }

    /**
     * Takes the next started activity from Launcher, passing 3000. It fails with that activity's
     * string form if it is not of the expected type, and otherwise returns it cast.
     */
    private static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), type.isInstance(next));
        return type.cast(next);
    }

    private static List<String> names(ListView list, int nameId) {
        // populateItems has Robolectric lay out the adapter's rows as children. Without it,
        // getChildCount reads the rows that existed before the last data change.
        shadowOf(list).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        return names;
    }

    private static View row(ListView list, int nameId, String name) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(nameId)).getText()))
                return row;
        }
        // The failure lists the names that were present, which shows what the list held instead.
        throw new AssertionError("no row " + name + " in " + names(list, nameId));
    }

    private static String text(AppCompatActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void text(AppCompatActivity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Checks that the latest dialog is the delete confirmation before pressing the given button,
     * then runs the looper so the button's effect lands.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppLanguages.Read("msg_sure_delete"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** category|amount|narrative|currency|type|hashtags|account of the template. */
    private static String templateRow(String where) {
        // Returns the first matching row only. The where text is spliced into the SQL as given,
        // and a where that matches nothing throws on [0].
        return String.join("|", DataBaseFunctions.gettable("select category_id, printf('%.2f', amount), narrative, currency, type, hashtags, account_id from templates where " + where)[0]);
    }

    /** category|limit|type|isacc of the budget. */
    private static String budgetRow(String where) {
        // Same as templateRow, applied to the budgets table, with limit_value printed to two
        // decimals.
        return String.join("|", DataBaseFunctions.gettable("select category_id, printf('%.2f', limit_value), type, isacc from budgets where " + where)[0]);
    }
}
