/*
 * UI tests for managing accounts, driven from the main screen's navigation drawer and its header,
 * and checked against both the views and the database. Each test starts from register(), which the
 * tests expect to leave exactly one account, and then opens AccountManagement or AccountList
 * through drawer entries, waiting for them with Launcher.next. Drawer ids follow one pattern: 2000
 * opens the account list, 2001 the new-account form, and 2002 plus an index into
 * MainActivity.expenseAccounts picks an account. Static state such as MainActivity.SelectedAccount
 * and AccountManagement.currentAccount is read and reset directly, so the tests depend on the
 * order in which the screens set it.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import control.smart.expensemanager.Activities.AccountList;
import control.smart.expensemanager.Activities.AccountManagement;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.RegisterActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.ExpenseAccount;

/** Accounts, from the header of the main screen's drawer. */
public class AccountTest extends AppTestBase {

    @Before
    public void resetAccountForm() {
        // Static form and refresh state outlives an activity, so each test starts from an empty
        // account and no pending refresh.
        AccountManagement.currentAccount = new ExpenseAccount();
        AccountList.AccountsNeedsRefresh = false;
    }

    /**
     * Covers creation, the header and drawer entries, and switching accounts both from the drawer
     * list and from the header's second icon.
     */
    @Test
    public void aNewAccountShowsInTheHeaderAndDrawerAndChoosingItSwitchesTheProfile() throws Exception {
        MainActivity main = register();
        ExpenseAccount first = MainActivity.SelectedAccount;
        View header = nav(main).getHeaderView(0);

        header.findViewById(R.id.arrow).performClick();
        pick(main, 2001);
        AccountManagement form = (AccountManagement) Launcher.next(3000);
        assertEquals(AppLanguages.Read("lbl_new_account"), form.getSupportActionBar().getTitle().toString());
        // The icon spinner offers one entry per file under the caticons assets, so its count must
        // match that listing.
        String[] icons = form.getAssets().list("caticons");
        Spinner spinner = form.findViewById(R.id.sp_choose_icon);
        assertEquals(icons.length, spinner.getAdapter().getCount());

        ((EditText) form.findViewById(R.id.add_account_newname)).setText("Travel");
        form.findViewById(R.id.add_account_currency).performClick();
        clickPopupItem("EUR");
        assertEquals("EUR", ((EditText) form.findViewById(R.id.add_account_currency)).getText().toString());
        // The icon is chosen by its position in the asset list, so the saved icon_path is the file
        // name "food.png".
        spinner.setSelection(Arrays.asList(icons).indexOf("food.png"));
        idle(10);
        form.findViewById(R.id.fab_account_accept).performClick();
        idle(10);

        assertTrue(form.isFinishing());
        // Reads the row straight from the accounts table, so the check does not rely on the app's
        // own loaders.
        String[][] saved = DataBaseFunctions.gettable("select id,currency,icon_path from accounts where name='Travel'");
        assertEquals(1, saved.length);
        assertEquals("EUR", saved[0][1]);
        assertEquals("food.png", saved[0][2]);
        int travel = Integer.parseInt(saved[0][0]);

        // The header shows the second account's icon and the drawer's account list names it.
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_image2).getVisibility());
        // Account entries sit at 2002 plus the account's index in expenseAccounts; with [first,
        // Travel] the index is 1, so the id is 2003.
        int itemId = 2002 + indexOf(travel);
        assertEquals("Travel", nav(main).getMenu().findItem(itemId).getTitle().toString());

        // Chosen from the drawer list: header, balance and pages follow the new account.
        pick(main, itemId);
        assertEquals(travel, MainActivity.SelectedAccount.ID);
        assertEquals(travel, AppSettings.GetSelectedAccountID());
        assertEquals("Travel", text(header, R.id.lbl_username));
        // A new account has no entries yet, so its balance ends with ": 0 EUR".
        assertTrue(text(header, R.id.txt_acc_nav_balance), text(header, R.id.txt_acc_nav_balance).endsWith(": 0 EUR"));
        assertTrue(waitForText(main, R.id.txt_main_balance, " EUR"));
        // Once Travel is selected its drawer entry disappears, while the first account's entry is
        // still listed.
        assertNull(nav(main).getMenu().findItem(itemId));
        assertEquals(first.Name, nav(main).getMenu().findItem(2002 + indexOf(first.ID)).getTitle().toString());

        // Back through the header's icon of the other account.
        header.findViewById(R.id.profile_image2).performClick();
        // Waits 300 ms, the same as pick, so the delayed account switch has run before the checks.
        idle(300);
        assertEquals(first.ID, MainActivity.SelectedAccount.ID);
        assertEquals(first.Name, text(header, R.id.lbl_username));
        assertTrue(waitForText(main, R.id.txt_main_balance, " " + first.Currency));
    }

    /**
     * Covers the list's manual refresh, opening a row for editing, refusing a blank name and the
     * rename reaching both the list and the drawer.
     */
    @Test
    public void accountListRefreshesAndOpensAnAccountForEditing() throws Exception {
        MainActivity main = register();
        nav(main).getHeaderView(0).findViewById(R.id.arrow).performClick();
        pick(main, 2000);
        AccountList list = (AccountList) Launcher.next(3000);
        ListView rows = list.findViewById(R.id.listview_accounts);
        assertEquals(1, rows.getAdapter().getCount());

        // An account saved elsewhere shows once the list is refreshed.
        ExpenseAccount savings = new ExpenseAccount();
        savings.Name = "Savings";
        savings.Currency = "EUR";
        savings.IconPath = "money.png";
        ExpenseAccount.CreateAccount(savings);
        // Creating the account behind the list's back does not change the adapter; only the
        // refresh menu item reloads it.
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(list).clickMenuItem(R.id.menu_accountrefresh);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Savings", ((ExpenseAccount) rows.getAdapter().getItem(1)).Name);

        // Clicking a row's bck_delete view opens the edit form, which the test expects to be
        // AccountManagement.
        row(rows, 1).findViewById(R.id.bck_delete).performClick();
        AccountManagement form = (AccountManagement) Launcher.next(3000);
        assertEquals(AppLanguages.Read("lbl_edit_account"), form.getSupportActionBar().getTitle().toString());
        EditText name = form.findViewById(R.id.add_account_newname);
        assertEquals("Savings", name.getText().toString());
        assertEquals("EUR", ((EditText) form.findViewById(R.id.add_account_currency)).getText().toString());
        // An empty name is refused and the form stays.
        name.setText(" ");
        form.findViewById(R.id.fab_account_accept).performClick();
        assertEquals(AppLanguages.Read("msg_add_account_name"), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        name.setText("Savings 2");
        idle(10);
        form.findViewById(R.id.fab_account_accept).performClick();
        idle(10);

        assertTrue(form.isFinishing());
        String[][] saved = DataBaseFunctions.gettable("select name,currency,icon_path from accounts where name like 'Savings%'");
        assertEquals(1, saved.length);
        assertEquals("Savings 2", saved[0][0]);
        assertEquals("EUR", saved[0][1]);
        assertEquals("money.png", saved[0][2]);
        assertEquals("Savings 2", ((ExpenseAccount) rows.getAdapter().getItem(1)).Name);
        // Savings is the second account, index 1, so its drawer id is 2003.
        MenuItem inDrawer = nav(main).getMenu().findItem(2002 + 1);
        assertNotNull(inDrawer);
        assertEquals("Savings 2", inDrawer.getTitle().toString());
    }

    /**
     * Covers cancelling a delete, a delete that removes the account's rows from each table
     * checked, and deleting the last account, which leads to RegisterActivity.
     */
    @Test
    public void deletingAfterTheQuestionRemovesTheRowsAndTheLastOneSendsToRegister() throws Exception {
        MainActivity main = register();
        int first = MainActivity.SelectedAccount.ID;
        main.findViewById(R.id.toggle_yearly).performClick();
        View header = nav(main).getHeaderView(0);
        header.findViewById(R.id.arrow).performClick();
        pick(main, 2001);
        AccountManagement form = (AccountManagement) Launcher.next(3000);
        ((EditText) form.findViewById(R.id.add_account_newname)).setText("Travel");
        form.findViewById(R.id.fab_account_accept).performClick();
        idle(10);
        int travel = Integer.parseInt(DataBaseFunctions.ExecuteSelect("select id from accounts where name='Travel'"));
        pick(main, 2002 + indexOf(travel));
        assertEquals(travel, MainActivity.SelectedAccount.ID);
        // The first account must own rows in these tables beforehand; otherwise the zero counts
        // after the delete would prove nothing.
        assertTrue(count("category_tree", first) > 0);
        assertTrue(count("templates", first) > 0);
        assertTrue(count("budgets", first) > 0);
        assertTrue(count("settings", first) > 0);

        pick(main, 2000);
        AccountList list = (AccountList) Launcher.next(3000);
        ListView rows = list.findViewById(R.id.listview_accounts);
        // The list shows the first account at row 0, so later openForEditing(rows, 0) targets it.
        assertEquals(first, ((ExpenseAccount) rows.getAdapter().getItem(0)).ID);

        // "No" keeps the account.
        form = openForEditing(rows, 0);
        shadowOf(form).clickMenuItem(R.id.menu_account_delete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ExpenseAccount.LoadAccounts().size());
        assertTrue(count("category_tree", first) > 0);

        // "Yes" removes it with its rows and settings; the other account keeps its own.
        shadowOf(form).clickMenuItem(R.id.menu_account_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertNull(ExpenseAccount.LoadAccount(first));
        assertEquals(0, count("category_tree", first));
        // No category_info row may be left without a matching category_tree id after the delete.
        assertEquals(0, Integer.parseInt(DataBaseFunctions.ExecuteSelect(
                "select count(1) from category_info where id not in (select id from category_tree)")));
        assertEquals(0, count("templates", first));
        assertEquals(0, count("budgets", first));
        assertEquals(0, count("settings", first));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(View.GONE, header.findViewById(R.id.profile_image2).getVisibility());
        // With one account left the header hides the second icon and the drawer menu drops to two
        // items.
        assertEquals(2, nav(main).getMenu().size());

        // Deleting the last account sends the user to the register screen.
        form = openForEditing(rows, 0);
        shadowOf(form).clickMenuItem(R.id.menu_account_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // With no account left, the next activity must be the register screen and the main screen
        // finishes.
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof RegisterActivity);
        assertTrue(main.isFinishing());
        assertEquals(0, ExpenseAccount.LoadAccounts().size());
        assertNull(MainActivity.SelectedAccount);
    }

    private AccountManagement openForEditing(ListView rows, int position) throws InterruptedException {
        row(rows, position).findViewById(R.id.bck_delete).performClick();
        return (AccountManagement) Launcher.next(3000);
    }

    /**
     * Checks that the latest dialog is the delete question before pressing the given button, then
     * lets the main looper settle.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppLanguages.Read("msg_sure_delete"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle(10);
    }

    private static NavigationView nav(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    /** Picks a drawer entry; account entries act after the drawer's 200 ms. */
    private static void pick(MainActivity main, int id) {
        // performIdentifierAction returns false when no item has that id, so a wrong id fails here
        // and not in a later check.
        assertTrue(nav(main).getMenu().performIdentifierAction(id, 0));
        idle(300);
    }

    private static int indexOf(int accountId) {
        for (int i = 0; i < MainActivity.expenseAccounts.size(); i++) {
            if (MainActivity.expenseAccounts.get(i).ID == accountId) {
                return i;
            }
        }
        // Returns -1 when the account is not listed; 2002 + (-1) is 2001, the new-account entry,
        // so callers must pass a listed account.
        return -1;
    }

    private static void clickPopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // Calls the popup's listener directly with the matching item, which has the same
                // effect as a tap.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static View row(ListView list, int position) {
        idle(10);
        // Visible children are numbered from the first visible row, so position 3 with row 2 first
        // is child 1; a row off screen is built from the adapter.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    /** The home page loads its balance off the main thread. */
    private static boolean waitForText(Activity activity, int id, String suffix) throws InterruptedException {
        // Up to 100 tries, each 50 ms of sleep plus an idle pass, so it gives up after roughly
        // five seconds and returns false.
        for (int i = 0; i < 100; i++) {
            idle(10);
            TextView view = activity.findViewById(id);
            if (view != null && view.getText().toString().endsWith(suffix)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static int count(String table, int accountId) {
        // The table name is joined into the SQL, so only fixed table names from these tests may be
        // passed.
        return Integer.parseInt(DataBaseFunctions.ExecuteSelect(
                "select count(1) from " + table + " where account_id='" + accountId + "'"));
    }
}
