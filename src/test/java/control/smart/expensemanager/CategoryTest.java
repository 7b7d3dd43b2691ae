/*
 * Drives the categories page of MainActivity and the ManageCategory form through Robolectric,
 * checking both the page as drawn and the rows written to category_info and category_tree. Each
 * test starts with openCategories, which stores the activity in main; shown, group, tile and
 * openNew all read that field, so it must run first. A form is opened by a click and taken from
 * Launcher as the next started activity, then filled with type, pickParent and pickIcon and saved
 * with its save button. The page redraws on a worker thread, so settle runs after each save before
 * the page text or the latest toast is checked.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import control.smart.expensemanager.Activities.ExpensesForCategoryReportActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.ManageCategory;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Expense;

/** The categories page and ManageCategory. */
public class CategoryTest extends AppTestBase {

    /**
     * Set by openCategories and read by every page helper, so those helpers fail with a
     * NullPointerException in a test that has not opened the page.
     */
    private MainActivity main;

    /**
     * A fresh process: ManageCategory keeps its form in statics.
     */
    @Before
    public void freshProcess() throws Exception {
        // The form's values sit in static fields that outlive one test, so they are reset before
        // each test; the two flags are set here as well as calling ResetAll.
        ManageCategory.ResetAll();
        ManageCategory.IsPositive = false;
        ManageCategory.ignoreinbalance = false;
    }

    @Test
    public void addsASubCategoryWithIconTypeAndIgnoreBox() throws Exception {
        openCategories();
        // Passing shown() as the message prints the whole page text when a check fails.
        assertTrue(shown(), shown().contains("Food: Groceries, Restaurants and cafes |"));
        assertTrue(shown(), shown().contains("Transport: Fuel, Public transport |"));
        assertTrue(shown(), shown().contains("Housing: Rent, Utilities |"));
        // endsWith makes sure the Other group comes last and holds every seeded category that has
        // no sub-category of its own.
        assertTrue(shown(), shown().endsWith("Other: Health, Clothing, Entertainment, Education, Phone and internet, Salary, Other income |"));
        assertNotNull(((ImageView) tile("Groceries").findViewById(R.id.img_cat_icon)).getDrawable());

        ManageCategory manage = openNew();
        assertEquals(AppLanguages.Read("lbl_new_category"), manage.getSupportActionBar().getTitle());
        // The icon spinner has one entry fewer than the files under the caticons asset folder.
        assertEquals(manage.getAssets().list("caticons").length - 1,
                ((Spinner) manage.findViewById(R.id.sp_choose_icon)).getCount());
        // Picking an icon also writes its label into the name, so the icon is picked before type,
        // which then overwrites that name.
        pickIcon(manage, "groceries.png");
        type(manage, "pet FOOD");
        pickParent(manage, "Food");
        ((CompoundButton) manage.findViewById(R.id.add_payment_expensetype)).setChecked(true);
        ((CheckBox) manage.findViewById(R.id.add_category_ignore_balance)).setChecked(true);
        manage.findViewById(R.id.fab_save_category).performClick();

        assertTrue(manage.isFinishing());
        // The typed "pet FOOD" is stored as "Pet food", with only its first letter upper-case; the
        // checked type box gives P, the ignore box gives Y, and parent 1 is Food's id.
        assertEquals("Pet food|P|groceries.png|Y|1", row("Pet food"));
        // The toast is read only after settle, once the page has redrawn.
        settle();
        assertEquals(AppLanguages.Read("msg_category_added"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(), shown().contains("Food: Groceries, Restaurants and cafes, Pet food |"));
    }

    @Test
    public void editingASubCategoryOpensItWithItsParentAndSavesTheChanges() throws Exception {
        openCategories();
        // Clicking the count view of a sub-category tile opens that category in the form.
        tile("Fuel").findViewById(R.id.cgl_exp_count).performClick();
        ManageCategory manage = (ManageCategory) Launcher.next(3000);

        assertEquals(AppLanguages.Read("lbl_edit_category"), manage.getSupportActionBar().getTitle());
        assertEquals("Fuel", ((EditText) manage.findViewById(R.id.add_category_newname)).getText().toString());
        assertEquals("Transport", ((Spinner) manage.findViewById(R.id.add_category_parent)).getSelectedItem());
        type(manage, "Diesel");
        pickParent(manage, "Housing");
        manage.findViewById(R.id.fab_save_category).performClick();

        // Renaming and moving keeps the icon, type N and ignore N, and the parent becomes 7,
        // Housing's id.
        assertEquals("Diesel|N|fuel.png|N|7", row("Diesel"));
        settle();
        assertEquals(AppLanguages.Read("msg_category_edited"), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(), shown().contains("Transport: Public transport |"));
        assertTrue(shown(), shown().contains("Housing: Diesel, Rent, Utilities |"));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        openCategories();
        ManageCategory manage = openNew();
        int before = count();
        // A name of only spaces counts as empty, so nothing is saved and the form stays open.
        type(manage, "   ");
        manage.findViewById(R.id.fab_save_category).performClick();

        assertEquals(AppLanguages.Read("msg_add_category_name"), ShadowToast.getTextOfLatestToast());
        assertFalse(manage.isFinishing());
        assertEquals(before, count());
    }

    /** A childless main category is listed under "Other" until it gets a sub-category. */
    @Test
    public void aNewMainCategoryBecomesAGroupOnceItHasASubCategory() throws Exception {
        openCategories();
        ManageCategory manage = openNew();
        type(manage, "Pets");
        manage.findViewById(R.id.fab_save_category).performClick();
        settle();
        // Before it has a sub-category, Pets is shown as the last entry of Other.
        assertTrue(shown(), shown().endsWith(", Other income, Pets |"));

        manage = openNew();
        type(manage, "Vet");
        pickParent(manage, "Pets");
        manage.findViewById(R.id.fab_save_category).performClick();
        settle();

        assertTrue(shown(), shown().contains("Pets: Vet |"));
        // Once Vet is added, Pets leaves Other and becomes a group of its own.
        assertTrue(shown(), shown().endsWith(", Other income |"));
    }

    /**
     * Deleting a main category asks first; Yes removes it with its sub-categories, and their
     * expenses and its own move to the uncategorized category 0.
     */
    @Test
    public void deletingAMainCategoryAsksThenRemovesItsSubCategoriesAndUncategorizesItsExpenses() throws Exception {
        openCategories();
        // These two expenses are found again by their narratives after the delete.
        Expense.AddExpense("4", "USD", "7", "2020-01-01", "taxi", false, "", false);
        Expense.AddExpense("5", "USD", "30", "2020-01-02", "diesel", false, "", false);
        group("Transport").findViewById(R.id.img_main_cat_edit).performClick();
        ManageCategory manage = (ManageCategory) Launcher.next(3000);
        assertEquals("Transport", ((EditText) manage.findViewById(R.id.add_category_newname)).getText().toString());

        shadowOf(manage).clickMenuItem(R.id.menu_category_delete);
        // No keeps all three rows; ids 4 to 6 are Transport and its two sub-categories.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, count("where id in (4,5,6)"));

        shadowOf(manage).clickMenuItem(R.id.menu_category_delete);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(manage.isFinishing());
        assertEquals(0, count("where id in (4,5,6)"));
        // The rows go from category_tree as well as category_info.
        assertEquals(0, Integer.parseInt(DataBaseFunctions.gettable("select count(1) from category_tree where id in (4,5,6)")[0][0]));
        // Expenses of the deleted categories are moved to category 0, not deleted.
        assertEquals("0", DataBaseFunctions.gettable("select category_id from expenses where narrative='taxi'")[0][0]);
        assertEquals("0", DataBaseFunctions.gettable("select category_id from expenses where narrative='diesel'")[0][0]);
        settle();
        assertEquals(AppLanguages.Read("msg_category_removed"), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(), shown().contains("Transport"));
        assertFalse(shown(), shown().contains("Fuel"));
    }

    /** The page's menu: edit lists every category and opens the pick; chart opens its report. */
    @Test
    public void theMenuEditsAndChartsACategory() throws Exception {
        openCategories();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_category_edit).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_category_edit);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit list holds every category, main and sub, with entries of the form "id: name".
        assertEquals(16, list.getListView().getAdapter().getCount());
        assertEquals("1: Food", list.getListView().getAdapter().getItem(0));
        shadowOf(list.getListView()).performItemClick(0);
        ManageCategory manage = (ManageCategory) Launcher.next(3000);
        assertEquals("Food", ((EditText) manage.findViewById(R.id.add_category_newname)).getText().toString());
        type(manage, "Meals");
        manage.findViewById(R.id.fab_save_category).performClick();
        // Food is a main category, so its stored parent is 0.
        assertEquals("Meals|N|food.png|N|0", row("Meals"));

        shadowOf(main).clickMenuItem(R.id.menu_category_chart);
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the chart list is the category with id 4, Transport.
        shadowOf(list.getListView()).performItemClick(3);
        Activity report = Launcher.next(3000);
        assertTrue(String.valueOf(report), report instanceof ExpensesForCategoryReportActivity);
        assertEquals(4, ExpensesForCategoryReportActivity.SelectedCategoryId);
    }

    // --- helpers -----------------------------------------------------------------------------

    private void openCategories() throws Exception {
        // register comes from AppTestBase and returns the main screen that is then switched to its
        // categories tab.
        main = register();
        main.findViewById(R.id.navigation_categories).performClick();
        settle();
    }

    private ManageCategory openNew() throws Exception {
        main.findViewById(R.id.fab_add_category).performClick();
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof ManageCategory);
        return (ManageCategory) next;
    }

    private static void type(ManageCategory manage, String name) {
        ((EditText) manage.findViewById(R.id.add_category_newname)).setText(name);
    }

    private static void pickParent(ManageCategory manage, String name) {
        Spinner parents = manage.findViewById(R.id.add_category_parent);
        for (int i = 0; i < parents.getCount(); i++) {
            // Spinner items are compared to the name with equals, so the parent spinner holds
            // plain names.
            if (name.equals(parents.getItemAtPosition(i))) {
                parents.setSelection(i);
                // Lets the selection listener run before the next step.
                idle(50);
                return;
            }
        }
        throw new AssertionError("no parent " + name);
    }

    /** Picking an icon also puts its label into the name, as the screen does. */
    private static void pickIcon(ManageCategory manage, String file) {
        Spinner icons = manage.findViewById(R.id.sp_choose_icon);
        for (int i = 0; i < icons.getCount(); i++) {
            // A fresh row view is built for each index so that the tag of its name view can be
            // read.
            View item = icons.getAdapter().getView(i, null, icons);
            // Icons are matched by the file name in the tag, not by the label shown.
            if (file.equals(item.findViewById(R.id.cci_cat_name).getTag())) {
                icons.setSelection(i);
                idle(50);
                return;
            }
        }
        throw new AssertionError("no icon " + file);
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both answers first check that the dialog is the delete confirmation.
        assertEquals(AppLanguages.Read("msg_sure_delete"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle(50);
    }

    /** The page as text: "Group: sub, sub | Group: ... |". */
    private String shown() {
        LinearLayout list = main.findViewById(R.id.list_category_items);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View group = list.getChildAt(i);
            // For example, Food with Groceries and Restaurants and cafes gives "Food: Groceries,
            // Restaurants and cafes |"; a group with no tiles gives "Name: |".
            text.append(((TextView) group.findViewById(R.id.categore_name_id)).getText()).append(":");
            ViewGroup subs = group.findViewById(R.id.list_sub_groups);
            for (int j = 0; j < subs.getChildCount(); j++) {
                text.append(j == 0 ? " " : ", ")
                        .append(((TextView) subs.getChildAt(j).findViewById(R.id.lbl_category_name)).getText());
            }
            text.append(" |");
        }
        return text.toString();
    }

    private View group(String name) {
        LinearLayout list = main.findViewById(R.id.list_category_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            View group = list.getChildAt(i);
            // getText returns a CharSequence, so contentEquals is used instead of equals.
            if (name.contentEquals(((TextView) group.findViewById(R.id.categore_name_id)).getText()))
                return group;
        }
        throw new AssertionError("no group " + name + " in " + shown());
    }

    private View tile(String name) {
        LinearLayout list = main.findViewById(R.id.list_category_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup subs = list.getChildAt(i).findViewById(R.id.list_sub_groups);
            for (int j = 0; j < subs.getChildCount(); j++) {
                View tile = subs.getChildAt(j);
                if (name.contentEquals(((TextView) tile.findViewById(R.id.lbl_category_name)).getText()))
                    return tile;
            }
        }
        throw new AssertionError("no tile " + name + " in " + shown());
    }

    /** The page is redrawn on a worker thread: waits until it has drawn and stays unchanged. */
    private void settle() throws InterruptedException {
        // The wait fails after ten seconds if the page keeps changing.
        long end = System.currentTimeMillis() + 10000;
        String last = null;
        int same = 0;
        while (same < 4) {
            assertTrue("page never settled: " + last, System.currentTimeMillis() < end);
            idle(100);
            Thread.sleep(50);
            String now = shown();
            // The counter climbs only on a non-empty text equal to the previous read and resets to
            // 0 otherwise; reads A, A, A, A, A give 0, 1, 2, 3, 4 and end the loop, while an empty
            // page never counts.
            same = !now.isEmpty() && now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    /** name|type|icon|ignore|parent of the category with this name. */
    private static String row(String name) {
        // The join on id takes parent_id from category_tree, and only the first matching row is
        // used.
        String[] r = DataBaseFunctions.gettable("select t2.name,t2.type,t2.icon_path,t2.ignoreinbalance,t1.parent_id "
                + "from category_info t2, category_tree t1 where t1.id=t2.id and t2.name='" + name + "'")[0];
        return String.join("|", r);
    }

    private static int count() {
        return count("");
    }

    private static int count(String where) {
        // With an empty where clause this counts every category.
        return Integer.parseInt(DataBaseFunctions.gettable("select count(1) from category_info " + where)[0][0]);
    }
}
