/*
 * Tests the buy list and the debt list opened from the main screen's drawer, each test starting
 * from a fresh registration. Buy-list tests type into the narrative field and press the add image,
 * then check the BUYLIST rows, the active and completed lists, the share text, the reset question
 * and the price total. Debt tests fill DebtListManagementActivity, save through the toolbar menu
 * or the floating button, and check the DEBT_LIST row and the list row, including edit, the delete
 * question and required fields. List rows are built fresh from each adapter by row(), and dialogs
 * are answered through the latest shown dialog, so every click that opens a dialog must come
 * before its answer.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import control.smart.expensemanager.Activities.BuyListActivity;
import control.smart.expensemanager.Activities.BuyListSettingsActivity;
import control.smart.expensemanager.Activities.DebtListActivity;
import control.smart.expensemanager.Activities.DebtListManagementActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.BuyList;

/** Buy list and debt list, opened from the main screen's drawer. */
public class BuyDebtTest extends AppTestBase {

    // region helpers

    private <T extends Activity> T fromDrawer(int itemId, Class<T> type) throws InterruptedException {
        // Registers, opens the drawer item and returns the activity started next, failing unless
        // it is of the given type.
        MainActivity main = register();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        return next(type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // Fails with the activity's string form when the next activity is not of the type, so the
        // unchecked cast is reached only for a match.
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), type.isInstance(next));
        return (T) next;
    }

    /**
     * Query rows as string arrays; column values are compared as text, e.g. "1" for a status.
     */
    private static String[][] rows(String sql) {
        return DataBaseFunctions.gettable(sql);
    }

    /** The row view the list's adapter gives for the item whose text is {@code text}. */
    private static View row(ListView list, int textId, String text) {
        // Calls getView with no recycled view for each position and returns the first row whose
        // text view matches; if none matches it throws AssertionError naming the text.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void assertOnlyDebt(String contact, String narrative) {
        // Fails unless DEBT_LIST has exactly one row with this contact and narrative.
        String[][] debt = rows("select contact, narrative from DEBT_LIST");
        assertEquals(1, debt.length);
        assertEquals(contact, debt[0][0]);
        assertEquals(narrative, debt[0][1]);
    }

    /**
     * Depth-first over the view tree in child order; returns the first EditText found, or null
     * when the tree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks a button of the latest androidx AlertDialog and idles briefly so that work posted by
     * the click runs.
     */
    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle(10);
    }

    /**
     * The add control of this screen is the image with id img_hashtag_add.
     */
    private static void addItem(BuyListActivity buy, String text) {
        ((EditText) buy.findViewById(R.id.edt_buylist_narrative)).setText(text);
        buy.findViewById(R.id.img_hashtag_add).performClick();
    }

    // endregion

    // region buy list

    @Test
    public void buyListAddsSharesAndResetsTheActiveItems() throws Exception {
        BuyListActivity buy = fromDrawer(R.id.nav_buylist, BuyListActivity.class);
        addItem(buy, "milk");
        addItem(buy, "eggs");
        addItem(buy, "tea");

        // The narrative field is cleared after each add.
        assertEquals("", ((EditText) buy.findViewById(R.id.edt_buylist_narrative)).getText().toString());
        assertEquals(3, rows("select * from BUYLIST where status=0 and account_id=" + MainActivity.SelectedAccount.ID).length);
        ListView active = buy.findViewById(R.id.lst_buylist_active);
        assertEquals(3, active.getAdapter().getCount());
        ((CheckBox) row(active, R.id.chb_hashtag, "tea").findViewById(R.id.chb_hashtag)).performClick();
        // Lets the status change caused by the tick run before the menu is used.
        idle(10);

        // Share sends the active items only.
        shadowOf(buy).clickMenuItem(R.id.menu_buylist_share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text holds the active count in parentheses and each active item in upper case
        // followed by a newline.
        assertTrue(text, text.contains("( 2 )") && text.contains("MILK\n") && text.contains("EGGS\n"));
        assertFalse(text, text.contains("TEA"));

        // Reset asks first; yes empties the shown (active) tab and keeps the completed items.
        shadowOf(buy).clickMenuItem(R.id.menu_buylist_reset);
        // Answering no deletes nothing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, rows("select * from BUYLIST").length);
        shadowOf(buy).clickMenuItem(R.id.menu_buylist_reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        String[][] left = rows("select narrative from BUYLIST");
        assertEquals(1, left.length);
        // Reset removed the two active items; the ticked "tea" stays as a completed item.
        assertEquals("tea", left[0][0]);
        assertEquals(0, active.getAdapter().getCount());
    }

    @Test
    public void enterKeyAddsOnceAndEmptyTextIsNotAdded() throws Exception {
        BuyListActivity buy = fromDrawer(R.id.nav_buylist, BuyListActivity.class);
        EditText field = buy.findViewById(R.id.edt_buylist_narrative);

        field.setText("bread");
        // Both key down and key up are sent, and still only one row may appear.
        buy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        buy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        addItem(buy, "");

        String[][] all = rows("select narrative from BUYLIST");
        assertEquals(1, all.length);
        assertEquals("bread", all[0][0]);
        assertEquals(1, ((ListView) buy.findViewById(R.id.lst_buylist_active)).getAdapter().getCount());
    }

    @Test
    public void tickCompletesAndUntickBringsBackBetweenActiveAndCompleted() throws Exception {
        BuyListActivity buy = fromDrawer(R.id.nav_buylist, BuyListActivity.class);
        addItem(buy, "milk");
        addItem(buy, "eggs");
        ListView active = buy.findViewById(R.id.lst_buylist_active);
        ListView completed = buy.findViewById(R.id.lst_buylist_completed);

        ((CheckBox) row(active, R.id.chb_hashtag, "milk").findViewById(R.id.chb_hashtag)).performClick();
        idle(10);
        assertEquals("1", rows("select status from BUYLIST where narrative='milk'")[0][0]);
        assertEquals(1, active.getAdapter().getCount());

        // The completed radio button shows the completed list and hides the active one.
        buy.findViewById(R.id.rb_completed).performClick();
        assertEquals(View.VISIBLE, completed.getVisibility());
        assertEquals(View.GONE, active.getVisibility());
        assertEquals(1, completed.getAdapter().getCount());
        CheckBox done = row(completed, R.id.chb_hashtag, "milk").findViewById(R.id.chb_hashtag);
        assertTrue(done.isChecked());

        done.performClick();
        idle(10);
        // Unticking in the completed tab stores status 0 again.
        assertEquals("0", rows("select status from BUYLIST where narrative='milk'")[0][0]);
        assertEquals(0, completed.getAdapter().getCount());

        buy.findViewById(R.id.rb_active).performClick();
        assertEquals(View.VISIBLE, active.getVisibility());
        assertEquals(2, active.getAdapter().getCount());
    }

    @Test
    public void aTickedRowRecycledForAnotherActiveItemShowsItUnticked() throws Exception {
        BuyListActivity buy = fromDrawer(R.id.nav_buylist, BuyListActivity.class);
        addItem(buy, "milk");
        addItem(buy, "eggs");
        ListView active = buy.findViewById(R.id.lst_buylist_active);
        ListAdapter adapter = active.getAdapter();
        View row = row(active, R.id.chb_hashtag, "milk");
        ((CheckBox) row.findViewById(R.id.chb_hashtag)).performClick();

        // The list view binds the other item into the ticked row, as it recycles rows.
        int eggs = "eggs".equals(((BuyList) adapter.getItem(0)).Narrative) ? 0 : 1;
        // Passing the ticked row as the recycled view, as ListView does, makes the adapter bind
        // "eggs" into it.
        CheckBox box = adapter.getView(eggs, row, active).findViewById(R.id.chb_hashtag);
        assertEquals("eggs", box.getText().toString());
        assertFalse(box.isChecked());
        idle(10);
        // Milk keeps status 1 and eggs keeps 0, so rebinding did not store the box's old state on
        // the other item.
        assertEquals("1", rows("select status from BUYLIST where narrative='milk'")[0][0]);
        assertEquals("0", rows("select status from BUYLIST where narrative='eggs'")[0][0]);
    }

    @Test
    public void showPriceSettingLetsPricesBeTypedAndTotalsThem() throws Exception {
        BuyListActivity buy = fromDrawer(R.id.nav_buylist, BuyListActivity.class);
        addItem(buy, "milk");
        addItem(buy, "eggs");
        TextView total = buy.findViewById(R.id.txt_buy_list_total);
        ListView active = buy.findViewById(R.id.lst_buylist_active);
        // Before the setting is on, the total and the row prices are hidden.
        assertEquals(View.GONE, total.getVisibility());
        assertEquals(View.GONE, row(active, R.id.chb_hashtag, "milk").findViewById(R.id.txt_buylist_price).getVisibility());

        shadowOf(buy).clickMenuItem(R.id.menu_buylist_settings);
        BuyListSettingsActivity settings = next(BuyListSettingsActivity.class);
        settings.findViewById(R.id.swch_buylist_settings_show_price).performClick();
        settings.findViewById(R.id.fab_settings_accept).performClick();
        idle(10);
        // Accepting the settings closes the settings screen, and the buy list shows its total.
        assertTrue(settings.isFinishing());
        assertEquals(View.VISIBLE, total.getVisibility());

        String currency = MainActivity.SelectedAccount.Currency;
        typePrice(active, "milk", "3.5");
        typePrice(active, "eggs", "1.25");
        // The total has two decimals, e.g. 3.5 + 1.25 = 4.75, followed by the account currency.
        DecimalFormat format = new DecimalFormat("####0.00");
        assertEquals(format.format(4.75) + " " + currency, total.getText().toString());
        // A row's price is shown as typed, without the two-decimal format.
        assertEquals("3.5 " + currency,
                ((TextView) row(active, R.id.chb_hashtag, "milk").findViewById(R.id.txt_buylist_price)).getText().toString());

        // The completed tab totals only the completed items.
        ((CheckBox) row(active, R.id.chb_hashtag, "eggs").findViewById(R.id.chb_hashtag)).performClick();
        idle(10);
        // After eggs is ticked the active total is milk alone; the completed tab totals eggs
        // alone.
        assertEquals(format.format(3.5) + " " + currency, total.getText().toString());
        buy.findViewById(R.id.rb_completed).performClick();
        assertEquals(format.format(1.25) + " " + currency, total.getText().toString());
    }

    @Test
    public void itemWithAnApostropheIsAdded() throws Exception {
        BuyListActivity buy = fromDrawer(R.id.nav_buylist, BuyListActivity.class);
        addItem(buy, "Mum's tea");

        assertEquals("Mum's tea", rows("select narrative from BUYLIST")[0][0]);
        assertEquals(1, ((ListView) buy.findViewById(R.id.lst_buylist_active)).getAdapter().getCount());
    }

    /**
     * Clicking a row's price opens a dialog; the first EditText in its window takes the price and
     * the positive button accepts it.
     */
    private static void typePrice(ListView list, String item, String price) {
        row(list, R.id.chb_hashtag, item).findViewById(R.id.txt_buylist_price).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        firstEditText(dialog.getWindow().getDecorView()).setText(price);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    // endregion

    // region debt list

    private static String day(int daysFromToday, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(cal.getTime());
    }

    /**
     * Clicking the field opens a DatePickerDialog; updateDate takes Calendar's zero-based month,
     * then the positive button sets the field.
     */
    private static void pickDate(View field, int daysFromToday) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** The delete item of the form's toolbar menu. */
    private static MenuItem deleteItem(Activity form) {
        // The delete item lives in the form's toolbar menu, where its visibility can be read.
        return ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_debt_delete);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void debtIsAddedWithDatesAndShownInTheList() throws Exception {
        DebtListActivity list = fromDrawer(R.id.nav_debtlist, DebtListActivity.class);
        list.findViewById(R.id.fab_add_debt).performClick();
        DebtListManagementActivity form = next(DebtListManagementActivity.class);
        // A new form starts with the account's currency and today as its start date.
        assertEquals(MainActivity.SelectedAccount.Currency, text(form.findViewById(android.R.id.content), R.id.add_debt_currency));
        assertEquals(day(0, "yyyy-MM-dd"), text(form.findViewById(android.R.id.content), R.id.add_debt_start_date));

        pickDate(form.findViewById(R.id.add_debt_start_date), -3);
        pickDate(form.findViewById(R.id.add_debt_end_date), 10);
        assertEquals(day(10, "yyyy-MM-dd"), text(form.findViewById(android.R.id.content), R.id.add_debt_end_date));
        type(form, R.id.add_debt_amount, "150.5");
        type(form, R.id.add_debt_currency, "EUR");
        type(form, R.id.add_debt_contact, "Anna");
        type(form, R.id.add_debt_narrative, "lunch");
        // The expense-type switch is clicked once to set the debt as the user's own.
        form.findViewById(R.id.add_debt_expense_type).performClick(); // mine
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        idle(10);

        // Accepting closes the form.
        assertTrue(form.isFinishing());
        String[][] debt = rows("select create_date, due_date, type, my_debt, currency, amount, contact, narrative, account_id"
                + " from DEBT_LIST");
        assertEquals(1, debt.length);
        // Dates are matched by prefix, so the stored value may carry more after the date.
        assertTrue(debt[0][0], debt[0][0].startsWith(day(-3, "yyyy-MM-dd")));
        assertTrue(debt[0][1], debt[0][1].startsWith(day(10, "yyyy-MM-dd")));
        // Type 0 stands for money and my_debt 1 for the user's own debt, as set in the form.
        assertEquals("0", debt[0][2]);
        assertEquals("1", debt[0][3]);
        assertEquals("EUR", debt[0][4]);
        assertEquals(150.5, Double.parseDouble(debt[0][5]), 0);
        assertEquals("Anna", debt[0][6]);
        assertEquals("lunch", debt[0][7]);
        // The debt belongs to the selected account.
        assertEquals(String.valueOf(MainActivity.SelectedAccount.ID), debt[0][8]);

        ListView lst = list.findViewById(R.id.lst_view_debt_list);
        assertEquals(1, lst.getAdapter().getCount());
        View row = row(lst, R.id.dbt_debt_contact, "Anna");
        assertEquals("150.5 EUR", text(row, R.id.dbt_debt_amount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dbt_debt_amount).getVisibility());
        // The list shows the due date as dd/MM/yyyy, unlike the stored yyyy-MM-dd.
        assertEquals(day(10, "dd/MM/yyyy"), text(row, R.id.dbt_debt_due_date));
        assertEquals("lunch", text(row, R.id.dbt_narrative));
        assertNotNull(((ImageView) row.findViewById(R.id.dbt_debt_icon)).getDrawable());
    }

    @Test
    public void goodsDebtOfTheirsHidesAmountAndIsEditedThenDeletedAfterQuestion() throws Exception {
        DebtListActivity list = fromDrawer(R.id.nav_debtlist, DebtListActivity.class);
        list.findViewById(R.id.fab_add_debt).performClick();
        DebtListManagementActivity form = next(DebtListManagementActivity.class);
        assertFalse(deleteItem(form).isVisible());
        // Switching to goods hides the amount field.
        form.findViewById(R.id.add_debt_debttype).performClick(); // goods
        assertEquals(View.GONE, form.findViewById(R.id.add_debt_amount).getVisibility());
        type(form, R.id.add_debt_contact, "Bob");
        type(form, R.id.add_debt_narrative, "drill");
        type(form, R.id.add_debt_currency, "GBP");
        // The floating accept button saves as the menu item does.
        form.findViewById(R.id.fab_accept_new_debt).performClick();
        idle(10);
        // Goods is type 1; the expense-type switch was not clicked, so my_debt is 0.
        assertEquals("1", rows("select type from DEBT_LIST")[0][0]);
        assertEquals("0", rows("select my_debt from DEBT_LIST")[0][0]);

        ListView lst = list.findViewById(R.id.lst_view_debt_list);
        View row = row(lst, R.id.dbt_debt_contact, "Bob");
        assertEquals(View.GONE, row.findViewById(R.id.dbt_debt_amount).getVisibility());

        // Edit: the row opens the form with the stored values.
        row.findViewById(R.id.list_item_debt_id).performClick();
        form = next(DebtListManagementActivity.class);
        assertEquals("drill", text(form.findViewById(android.R.id.content), R.id.add_debt_narrative));
        assertTrue(((CompoundButton) form.findViewById(R.id.add_debt_debttype)).isChecked());
        assertEquals(View.GONE, form.findViewById(R.id.add_debt_amount).getVisibility());
        type(form, R.id.add_debt_narrative, "ladder");
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        idle(10);
        // Editing changes the narrative and keeps the single row with its other values.
        String[][] debt = rows("select narrative, contact, currency from DEBT_LIST");
        assertEquals(1, debt.length);
        assertEquals("ladder", debt[0][0]);
        assertEquals("GBP", debt[0][2]);
        assertEquals("ladder", text(row(lst, R.id.dbt_debt_contact, "Bob"), R.id.dbt_narrative));

        // Delete asks first; no keeps it.
        row(lst, R.id.dbt_debt_contact, "Bob").findViewById(R.id.list_item_debt_id).performClick();
        form = next(DebtListManagementActivity.class);
        // The delete item is visible only for a debt that already exists.
        assertTrue(deleteItem(form).isVisible());
        shadowOf(form).clickMenuItem(R.id.menu_debt_delete);
        // Answering no keeps the debt.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, rows("select * from DEBT_LIST").length);
        shadowOf(form).clickMenuItem(R.id.menu_debt_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows("select * from DEBT_LIST").length);
        // Answering yes deletes the row, closes the form and empties the list.
        assertTrue(form.isFinishing());
        assertEquals(0, lst.getAdapter().getCount());
    }

    @Test
    public void debtWithApostrophesIsAddedAndEdited() throws Exception {
        DebtListActivity list = fromDrawer(R.id.nav_debtlist, DebtListActivity.class);
        list.findViewById(R.id.fab_add_debt).performClick();
        DebtListManagementActivity form = next(DebtListManagementActivity.class);
        type(form, R.id.add_debt_amount, "20");
        type(form, R.id.add_debt_contact, "Pat O'Brien");
        type(form, R.id.add_debt_narrative, "Pat's rent");
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        idle(10);

        assertOnlyDebt("Pat O'Brien", "Pat's rent");
        ListView lst = list.findViewById(R.id.lst_view_debt_list);
        assertEquals(1, lst.getAdapter().getCount());

        // Opens the stored debt by its contact and replaces both texts.
        row(lst, R.id.dbt_debt_contact, "Pat O'Brien").findViewById(R.id.list_item_debt_id).performClick();
        form = next(DebtListManagementActivity.class);
        type(form, R.id.add_debt_contact, "Kim O'Neil");
        type(form, R.id.add_debt_narrative, "Kim's loan");
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        idle(10);

        assertOnlyDebt("Kim O'Neil", "Kim's loan");
    }

    @Test
    public void missingRequiredFieldsAreRefused() throws Exception {
        DebtListActivity list = fromDrawer(R.id.nav_debtlist, DebtListActivity.class);
        list.findViewById(R.id.fab_add_debt).performClick();
        DebtListManagementActivity form = next(DebtListManagementActivity.class);
        type(form, R.id.add_debt_contact, "Carl");

        // Without a start date, or a money debt without an amount, nothing is saved and the form stays open.
        type(form, R.id.add_debt_start_date, "");
        type(form, R.id.add_debt_amount, "5");
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        // A missing start date shows the required-fields toast.
        assertEquals(AppLanguages.Read("msg_add_debt_required"), ShadowToast.getTextOfLatestToast());
        type(form, R.id.add_debt_start_date, day(0, "yyyy-MM-dd"));
        type(form, R.id.add_debt_amount, "");
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        // Neither refused attempt stored a row, and the form is still open.
        assertEquals(0, rows("select * from DEBT_LIST").length);
        assertFalse(form.isFinishing());

        // Without a due date the debt falls due today.
        type(form, R.id.add_debt_amount, "5");
        shadowOf(form).clickMenuItem(R.id.menu_debt_accept);
        String[][] debt = rows("select due_date from DEBT_LIST");
        assertEquals(1, debt.length);
        // The due date stored for it is today's date.
        assertTrue(debt[0][0], debt[0][0].startsWith(day(0, "yyyy-MM-dd")));
        assertTrue(form.isFinishing());
    }

    // endregion
}
