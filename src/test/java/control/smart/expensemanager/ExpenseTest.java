/*
 * Drives the app's UI under Robolectric as a new user would, then checks the outcome in the
 * database through DataBaseFunctions, in on-screen labels and list adapters, and in photo files on
 * external storage. A typical path: register, switch pages with the bottom navigation, open
 * PaymentActivity from the add button, and pick a category. Tapping the category field finishes
 * the payment screen, and tapping a tile on the categories page starts a new one, so helpers hand
 * back the new activity each time. Work finishes on the main looper and on app worker threads, so
 * assertions on results wait through waitFor, which idles the looper and sleeps until a condition
 * holds or the time runs out. Launcher.next supplies each newly started activity.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import control.smart.expensemanager.Activities.ExpenseFilterActivity;
import control.smart.expensemanager.Activities.HashTagListActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.ManageCategory;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.TemplateManagement;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.HashTagList;

/**
 * Adding, editing and deleting an expense or income through PaymentActivity, and picking
 * hashtags through HashTagListActivity, as a new user does from the main screen.
 */
public class ExpenseTest extends AppTestBase {

    // ----- add from the home page

    @Test
    public void addExpenseFromHomeThroughCategoriesShowsInBalancesAndHistory() throws Exception {
        MainActivity main = register();
        // History is shown once, then home, before adding; the history list is read at the end of
        // the test.
        showPage(main, R.id.navigation_history);
        showPage(main, R.id.navigation_home);

        PaymentActivity payment = openNewPayment(main);
        assertEquals(day(0), text(payment, R.id.add_pymnt_date));
        // pickCategory returns a new PaymentActivity, because the first one finishes when the
        // category field is tapped.
        payment = pickCategory(main, payment, AppLanguages.Read("cat_groceries"));
        assertEquals(AppLanguages.Read("cat_groceries"), text(payment, R.id.add_pymnt_category_name));
        setText(payment, R.id.add_pymnt_amount, "25.5");
        setText(payment, R.id.add_pymnt_narrative, "weekly shop");
        setText(payment, R.id.add_payment_tags, "#food");
        // The first day of the current month, so the picked date differs from the default of today
        // except on the 1st.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        payment.findViewById(R.id.add_pymnt_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, like Calendar.MONTH, so the value passes
        // straight through.
        picker.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(sql(first), text(payment, R.id.add_pymnt_date));
        pickPhoto(payment);
        payment.findViewById(R.id.fab_payment_accept).performClick();
        idle(500);

        assertEquals(AppLanguages.Read("msg_expense_added"), ShadowToast.getTextOfLatestToast());
        String[][] row = DataBaseFunctions.gettable("select t.name, e.amount, e.payment_date, e.narrative, e.type,"
                + " e.hashtags, e.ignoreinbalance, e.guid from expenses e join category_info t on t.id=e.category_id");
        assertEquals(1, row.length);
        assertEquals(AppLanguages.Read("cat_groceries"), row[0][0]);
        assertEquals(25.5, Double.parseDouble(row[0][1]), 0);
        assertEquals(sql(first), row[0][2]);
        assertEquals("weekly shop", row[0][3]);
        // An expense is stored with type N; income is stored with type P, as the income test
        // counts.
        assertEquals("N", row[0][4]);
        assertEquals("#food", row[0][5]);
        assertEquals("N", row[0][6]);
        // The picked photo is recorded as one expense_images row keyed by the expense's guid.
        assertEquals(1, imageRows(row[0][7]));
        // The file itself is written later, so this polls until it exists with content.
        waitFor(() -> photoFile(row[0][7]).length() > 0, 10000);

        // A single 25.5 expense gives an expense total of 25.5 and a balance of 0 - 25.5 = -25.5,
        // both on the home page and in the drawer.
        waitFor(() -> shown(main, R.id.txt_main_expense) == 25.5, 10000);
        assertEquals(-25.5, shown(main, R.id.txt_main_balance), 0);
        assertEquals(-25.5, drawerBalance(main), 0);
        ListView history = main.findViewById(R.id.listview_expenses);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("weekly shop", ((Expense) history.getAdapter().getItem(0)).Narrative);
    }

    @Test
    public void blankZeroOrNonNumericAmountIsRefusedAndNothingStored() throws Exception {
        MainActivity main = register();
        PaymentActivity payment = pickCategory(main, openNewPayment(main), AppLanguages.Read("cat_groceries"));

        // Blank, zero, non-numeric and negative amounts must each give the amount message and keep
        // the screen open.
        for (String amount : new String[]{"", "0", "abc", "-5"}) {
            // Resetting the toast record makes sure the checked toast comes from this attempt, not
            // from the previous value.
            ShadowToast.reset();
            setText(payment, R.id.add_pymnt_amount, amount);
            payment.findViewById(R.id.fab_payment_accept).performClick();
            idle(100);
            // The amount is passed as the assertion message, so a failure names the value that
            // slipped through.
            assertEquals(amount, AppLanguages.Read("msg_add_payment_amount"), ShadowToast.getTextOfLatestToast());
            assertFalse(amount, payment.isFinishing());
        }
        assertEquals(0, count("select count(1) from expenses"));
    }

    // ----- edit from the history list, delete from the home page's category group report

    @Test
    public void historyRowEditsAndHomeGroupRowDeletesTheExpense() throws Exception {
        MainActivity main = register();
        showPage(main, R.id.navigation_history);
        showPage(main, R.id.navigation_home);
        addExpense(main, AppLanguages.Read("cat_groceries"), "10", true);
        String guid = DataBaseFunctions.ExecuteSelect("select guid from expenses");
        // The photo file must exist before editing, so the edit screen has a picture to show.
        waitFor(() -> photoFile(guid).exists(), 10000);

        showPage(main, R.id.navigation_history);
        PaymentActivity edit = openHistoryRow(main, 10);
        // The stored 10 comes back formatted as a double, 10.0.
        assertEquals("10.0", text(edit, R.id.add_pymnt_amount));
        assertEquals(AppLanguages.Read("cat_groceries"), text(edit, R.id.add_pymnt_category_name));
        assertEquals(day(0), text(edit, R.id.add_pymnt_date));
        assertTrue(showsPhoto(edit));
        setText(edit, R.id.add_pymnt_amount, "12");
        setText(edit, R.id.add_pymnt_narrative, "edited");
        edit.findViewById(R.id.fab_payment_accept).performClick();
        idle(500);

        assertEquals(AppLanguages.Read("msg_expense_edited"), ShadowToast.getTextOfLatestToast());
        String[][] row = DataBaseFunctions.gettable("select amount, narrative from expenses");
        assertEquals(1, row.length);
        assertEquals(12, Double.parseDouble(row[0][0]), 0);
        assertEquals("edited", row[0][1]);
        // Editing keeps the single image row; the edit neither adds a second row nor drops the
        // photo.
        assertEquals(1, imageRows(guid));
        waitFor(() -> photoFile(guid).length() > 0, 10000);
        waitFor(() -> shown(main, R.id.txt_main_expense) == 12, 10000);
        assertEquals(12, ((Expense) historyAdapter(main).getItem(0)).Amount, 0);

        showPage(main, R.id.navigation_home);
        ExpandableListView groups = main.findViewById(R.id.expan_view_group_items);
        waitFor(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 1, 10000);
        // The first child of the only category group is the expense row; clicking it opens the
        // same PaymentActivity used for editing.
        groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups).performClick();
        PaymentActivity delete = (PaymentActivity) next();
        assertEquals("12.0", text(delete, R.id.add_pymnt_amount));
        shadowOf(delete).clickMenuItem(R.id.menu_payment_delete);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        assertEquals(AppLanguages.Read("msg_expense_removed"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select count(1) from expenses"));
        // Deleting removes the image row and the photo file together with the expense.
        assertEquals(0, imageRows(guid));
        assertFalse(photoFile(guid).exists());
        waitFor(() -> shown(main, R.id.txt_main_expense) == 0, 10000);
        assertEquals(0, historyAdapter(main).getCount());
        // The group report empties too once its only expense is gone.
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 0, 10000);
    }

    // ----- rules the jobs rest on

    @Test
    public void incomeAddsAndExpenseSubtractsInEveryBalance() throws Exception {
        MainActivity main = register();
        PaymentActivity salary = pickCategory(main, openNewPayment(main), AppLanguages.Read("cat_salary"));
        // A salary category opens with the income switch already on.
        assertTrue(((SwitchCompat) salary.findViewById(R.id.add_payment_expensetype)).isChecked());
        save(salary, "100");
        addExpense(main, AppLanguages.Read("cat_groceries"), "30", false);
        // a refund: an expense category switched to income by hand
        PaymentActivity refund = pickCategory(main, openNewPayment(main), AppLanguages.Read("cat_groceries"));
        ((SwitchCompat) refund.findViewById(R.id.add_payment_expensetype)).setChecked(true);
        save(refund, "5");

        // Two rows are income: the salary and the refund.
        assertEquals(2, count("select count(1) from expenses where type='P'"));
        // Worked totals: income 100 + 5 = 105, expense 30, balance 105 - 30 = 75. The groceries
        // group nets -30 + 5 = -25.0, and salary shows 100.0.
        waitFor(() -> shown(main, R.id.txt_main_balance) == 75, 10000);
        assertEquals(105, shown(main, R.id.txt_main_income), 0);
        assertEquals(30, shown(main, R.id.txt_main_expense), 0);
        assertEquals(75, drawerBalance(main), 0);
        assertEquals("100.0", groupAmount(main, AppLanguages.Read("cat_salary")));
        assertEquals("-25.0", groupAmount(main, AppLanguages.Read("cat_groceries")));
    }

    @Test
    public void ignoreInBalanceCategoryIsLeftOutOfBalances() throws Exception {
        MainActivity main = register();
        showPage(main, R.id.navigation_history);
        // the category edited is the default "restaurants" one, id 3
        String ignored = switchIgnoreInBalance(main, 3);
        assertEquals("Y", DataBaseFunctions.ExecuteSelect("select ignoreinbalance from category_info where id=3"));

        // The 40 goes into the ignored category and the 10 into groceries.
        addExpense(main, ignored, "40", false);
        addExpense(main, AppLanguages.Read("cat_groceries"), "10", false);

        // The expense copies the category's Y flag when it is saved.
        assertEquals("Y", DataBaseFunctions.ExecuteSelect("select ignoreinbalance from expenses where amount=40"));
        // Only the 10 counts: expense 10, balance -10, while the history still lists both
        // expenses.
        waitFor(() -> shown(main, R.id.txt_main_expense) == 10, 10000);
        assertEquals(-10, shown(main, R.id.txt_main_balance), 0);
        assertEquals(-10, drawerBalance(main), 0);
        waitFor(() -> historyAdapter(main).getCount() == 2, 10000);
        // Read as an absolute value, this label must show 10, so the ignored 40 is left out here
        // too.
        assertEquals(10, Math.abs(shown(main, R.id.txt_main_expense_ex)), 0);
    }

    @Test
    public void anExpenseKeepsItsOwnIgnoreInBalanceWhenItsCategoryChanges() throws Exception {
        MainActivity main = register();
        showPage(main, R.id.navigation_history);
        // the default "restaurants" category, id 3: ignored for the 40, counted again afterwards
        addExpense(main, switchIgnoreInBalance(main, 3), "40", false);
        switchIgnoreInBalance(main, 3);
        assertEquals("N", DataBaseFunctions.ExecuteSelect("select ignoreinbalance from category_info where id=3"));
        addExpense(main, AppLanguages.Read("cat_groceries"), "10", false);

        waitFor(() -> historyAdapter(main).getCount() == 2, 10000);
        assertEquals(10, Math.abs(shown(main, R.id.txt_main_expense_ex)), 0);
        showPage(main, R.id.navigation_history);
        // Saving the 40 again after its category returned to N must keep the expense's own Y.
        save(openHistoryRow(main, 40), "40");
        assertEquals("Y", DataBaseFunctions.ExecuteSelect("select ignoreinbalance from expenses where amount=40"));
    }

    @Test
    public void photoStaysWithItsExpenseThroughACategoryTripAndIsNotCarriedToAnother() throws Exception {
        MainActivity main = register();
        showPage(main, R.id.navigation_history);
        addExpense(main, AppLanguages.Read("cat_groceries"), "10", true);
        // Two expenses: the 10 with a photo and the 20 without.
        addExpense(main, AppLanguages.Read("cat_fuel"), "20", false);
        String withPhoto = DataBaseFunctions.ExecuteSelect("select guid from expenses where amount=10");
        waitFor(() -> photoFile(withPhoto).exists(), 10000);

        showPage(main, R.id.navigation_history);
        PaymentActivity edit = openHistoryRow(main, 10);
        assertTrue(showsPhoto(edit));
        // Changing category finishes this screen and opens a new one, and the photo must still be
        // shown there.
        edit = pickCategory(main, edit, AppLanguages.Read("cat_restaurants"));
        assertTrue(showsPhoto(edit));
        edit.findViewById(R.id.fab_payment_accept).performClick();
        idle(500);
        assertEquals(AppLanguages.Read("cat_restaurants"), DataBaseFunctions.ExecuteSelect(
                "select t.name from expenses e join category_info t on t.id=e.category_id where e.amount=10"));
        // After the category change the photo keeps its one row under the same guid.
        assertEquals(1, imageRows(withPhoto));
        waitFor(() -> photoFile(withPhoto).length() > 0, 10000);

        // A again, left for the categories page without picking; then the other expense
        showPage(main, R.id.navigation_history);
        // The 10 is opened again and left for the categories page without picking a category, so
        // that screen's photo state is abandoned.
        openHistoryRow(main, 10).findViewById(R.id.add_pymnt_category_name).performClick();
        idle(500);
        showPage(main, R.id.navigation_history);
        PaymentActivity other = openHistoryRow(main, 20);
        // The other expense must not show the abandoned photo.
        assertFalse(showsPhoto(other));
        other.findViewById(R.id.fab_payment_accept).performClick();
        idle(500);
        // Saving it must not add an image row; the only row in the table still belongs to the 10.
        assertEquals(1, count("select count(1) from expense_images"));
        assertEquals(1, imageRows(withPhoto));
    }

    @Test
    public void aHistoryRowRecycledFromAnExpenseWithAPhotoShowsNoPhotoIconForOneWithout() throws Exception {
        MainActivity main = register();
        addExpense(main, AppLanguages.Read("cat_groceries"), "10", true);
        addExpense(main, AppLanguages.Read("cat_fuel"), "20", false);
        showPage(main, R.id.navigation_history);
        ListView list = main.findViewById(R.id.listview_expenses);
        waitFor(() -> historyAdapter(main).getCount() == 2, 10000);
        ListAdapter adapter = historyAdapter(main);
        // Adapter order is not assumed: the photo row's index is 0 if the first item is the 10,
        // and 1 otherwise.
        int withPhoto = ((Expense) adapter.getItem(0)).Amount == 10 ? 0 : 1;

        // The list view binds the other expense into the row it scrolled away, as it recycles rows.
        View row = adapter.getView(withPhoto, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.eli_img_has_attach).getVisibility());
        // Passing the row back as convertView must reuse that same view for the other expense and
        // hide the icon it showed before.
        assertEquals(row, adapter.getView(1 - withPhoto, row, list));
        assertEquals(View.GONE, row.findViewById(R.id.eli_img_has_attach).getVisibility());
    }

    // ----- hashtags

    @Test
    public void pickedHashtagsArriveInThePaymentScreen() throws Exception {
        MainActivity main = register();
        PaymentActivity payment = openNewPayment(main);
        payment.findViewById(R.id.img_payment_hashtag).performClick();
        HashTagListActivity tags = (HashTagListActivity) next();

        // An empty name adds nothing to hashtaglist.
        addTag(tags, "");
        assertEquals(0, count("select count(1) from hashtaglist"));
        addTag(tags, "trip");
        addTag(tags, "food");
        assertEquals(2, tagList(tags).getAdapter().getCount());
        // tagBox builds a new row through getView each call, yet clicking its checkbox still
        // updates the screen's selection.
        tagBox(tags, "trip").performClick();
        tagBox(tags, "food").performClick();
        idle(100);
        // After both ticks the view holding the picks has two children.
        assertEquals(2, ((ViewGroup) tags.findViewById(R.id.ht_hashtaglist)).getChildCount());
        tags.findViewById(R.id.fab_hashtag_accept).performClick();
        idle(100);

        assertTrue(tags.isFinishing());
        // Both picked tags reach the payment screen, each prefixed with # and separated by a
        // space.
        assertEquals("#trip #food", text(payment, R.id.add_payment_tags));
    }

    @Test
    public void pickedHashtagsArriveInTheTemplateAndFilterScreens() throws Exception {
        MainActivity main = register();
        showPage(main, R.id.navigation_templates);
        View addTemplate = main.findViewById(R.id.fab_main_add_template);
        // The page may set up its add button later, so this polls until the button has a click
        // listener.
        waitFor(addTemplate::hasOnClickListeners, 10000);
        addTemplate.performClick();
        TemplateManagement template = (TemplateManagement) next();
        template.findViewById(R.id.img_payment_hashtag).performClick();
        HashTagListActivity tags = (HashTagListActivity) next();
        addTag(tags, "home");
        tagBox(tags, "home").performClick();
        tags.findViewById(R.id.fab_hashtag_accept).performClick();
        idle(100);
        assertEquals("#home", text(template, R.id.add_payment_tags));

        showPage(main, R.id.navigation_history);
        View filter = main.findViewById(R.id.fab_expense_filter);
        waitFor(filter::hasOnClickListeners, 10000);
        filter.performClick();
        ExpenseFilterActivity filters = (ExpenseFilterActivity) next();
        filters.findViewById(R.id.img_fltr_hashtag).performClick();
        tags = (HashTagListActivity) next();
        // The home tag was added earlier in this test, so the filter screen's tag list already
        // holds it and only needs a tick.
        tagBox(tags, "home").performClick();
        tags.findViewById(R.id.fab_hashtag_accept).performClick();
        idle(100);
        assertEquals("#home", text(filters, R.id.edt_fltr_hashtags));
    }

    @Test
    public void hashtagIsDeletedOnlyAfterYesToTheQuestion() throws Exception {
        HashTagListActivity tags = openTags(register());
        addTag(tags, "trip");
        addTag(tags, "food");

        tagBox(tags, "trip").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(2, count("select count(1) from hashtaglist"));

        tagBox(tags, "trip").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive answer removes trip from the table and from the list, leaving food as the
        // only row.
        assertEquals(0, count("select count(1) from hashtaglist where name='trip'"));
        assertEquals(1, tagList(tags).getAdapter().getCount());
        assertEquals("food", ((CheckBox) tagBox(tags, "food")).getText().toString());
    }

    @Test
    public void aRecycledTagRowShowsItsOwnTagUnticked() throws Exception {
        HashTagListActivity tags = openTags(register());
        addTag(tags, "trip");
        addTag(tags, "food");
        ListView list = tagList(tags);
        // Finds trip's index without assuming adapter order, ticks its checkbox, then hands that
        // same view back for the other tag.
        int trip = ((HashTagList) list.getAdapter().getItem(0)).Name.equals("trip") ? 0 : 1;
        View row = list.getAdapter().getView(trip, null, list);
        row.findViewById(R.id.chb_hashtag).performClick();

        // on a scroll the list hands the ticked row back for the other tag
        CheckBox food = list.getAdapter().getView(1 - trip, row, list).findViewById(R.id.chb_hashtag);
        assertEquals("food", food.getText().toString());
        // The reused box shows food and is unticked, so trip's tick does not carry over to it.
        assertFalse(food.isChecked());
    }

    @Test
    public void longPressOnATagAsksToDeleteWithoutTickingIt() throws Exception {
        HashTagListActivity tags = openTags(register());
        addTag(tags, "trip");

        // A box from a row the list has laid out, since the touch events below go to an on-screen
        // view rather than a detached one.
        CheckBox trip = shownTagBox(tags, "trip");
        long down = SystemClock.uptimeMillis();
        trip.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holds the press for longer than the platform long-press timeout before releasing.
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        trip.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(trip.isChecked());
        // The long press opens the delete question without selecting the tag: the box stays
        // unticked and the static selection stays empty.
        assertTrue(HashTagListActivity.selectedhashtags.isEmpty());
    }

    // ----- helpers

    /** Flips category id's ignore-in-balance switch on its edit screen, saves, and returns the name it is saved under. */
    private static String switchIgnoreInBalance(MainActivity main, int id) throws Exception {
        showPage(main, R.id.navigation_categories);
        ViewGroup list = main.findViewById(R.id.list_category_items);
        // The name is read before the switch is flipped so that the current tile can be found.
        String name = DataBaseFunctions.ExecuteSelect("select name from category_info where id=" + id);
        // A one-element array lets the waiting lambda hand back the tile it found.
        View[] tile = new View[1];
        waitFor(() -> (tile[0] = findTile(list, name)) != null, 10000);
        View oldTile = tile[0];
        // Tapping the tile's expense-count label opens ManageCategory for that category.
        oldTile.findViewById(R.id.cgl_exp_count).performClick();
        ManageCategory manage = (ManageCategory) next();
        manage.findViewById(R.id.add_category_ignore_balance).performClick();
        manage.findViewById(R.id.fab_save_category).performClick();
        idle(500);
        // The name is read again after saving, and the helper waits until a tile with that name
        // exists that is a different view from the old one, which shows the category list has been
        // rebuilt.
        String saved = DataBaseFunctions.ExecuteSelect("select name from category_info where id=" + id);
        waitFor(() -> findTile(list, saved) != null && findTile(list, saved) != oldTile, 10000);
        return saved;
    }

    /** Adds an expense as the user does: home add button, category page, amount, accept. */
    private static void addExpense(MainActivity main, String category, String amount, boolean photo) throws Exception {
        showPage(main, R.id.navigation_home);
        PaymentActivity payment = pickCategory(main, openNewPayment(main), category);
        if (photo) {
            pickPhoto(payment);
        }
        // save needs the category to be picked first; the chosen category supplies the expense or
        // income default.
        save(payment, amount);
    }

    private static void save(PaymentActivity payment, String amount) {
        setText(payment, R.id.add_pymnt_amount, amount);
        payment.findViewById(R.id.fab_payment_accept).performClick();
        idle(500);
        // A successful save closes the payment screen, so this fails when the amount is refused.
        assertTrue(payment.isFinishing());
    }

    private static PaymentActivity openNewPayment(MainActivity main) throws InterruptedException {
        View fab = main.findViewById(R.id.fab_main_addpayment);
        // The add button is usable only once its click listener is set, so this polls for that.
        waitFor(fab::hasOnClickListeners, 10000);
        fab.performClick();
        return (PaymentActivity) next();
    }

    /** Taps the category field, then the named tile on the categories page it opens. */
    private static PaymentActivity pickCategory(MainActivity main, PaymentActivity payment, String category) throws InterruptedException {
        payment.findViewById(R.id.add_pymnt_category_name).performClick();
        // The payment screen closes as the categories page opens in the main activity.
        assertTrue(payment.isFinishing());
        ViewGroup list = main.findViewById(R.id.list_category_items);
        View[] tile = new View[1];
        waitFor(() -> (tile[0] = findTile(list, category)) != null, 10000);
        tile[0].performClick();
        // The tile click starts a fresh PaymentActivity, which is the one returned.
        return (PaymentActivity) next();
    }

    /** The photo button asks for a picture; the picker answers with a PNG file. */
    private static void pickPhoto(PaymentActivity payment) throws Exception {
        payment.findViewById(R.id.img_payment_photo).performClick();
        ShadowActivity.IntentForResult request = shadowOf(payment).getNextStartedActivityForResult();
        // The photo button must ask for content with ACTION_GET_CONTENT, and it is answered with a
        // file Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Copies the app's caticons/food.png asset into the cache as picked.png; REPLACE_EXISTING
        // lets repeated calls overwrite the same file.
        File png = new File(payment.getCacheDir(), "picked.png");
        try (InputStream in = payment.getAssets().open("caticons/food.png")) {
            Files.copy(in, png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(payment).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The picture counts as shown only once it has been loaded into the image view.
        assertTrue(showsPhoto(payment));
    }

    private static boolean showsPhoto(PaymentActivity payment) {
        // True only when the image view holds a BitmapDrawable.
        return ((ImageView) payment.findViewById(R.id.img_payment_photo)).getDrawable() instanceof BitmapDrawable;
    }

    private static PaymentActivity openHistoryRow(MainActivity main, double amount) throws InterruptedException {
        ListAdapter adapter = historyAdapter(main);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Exact double comparison of the first row whose Amount equals the given value; it
            // throws if no row matches.
            if (((Expense) adapter.getItem(i)).Amount == amount) {
                // A freshly built row view is clicked, and its listener opens the edit screen.
                adapter.getView(i, null, (ListView) main.findViewById(R.id.listview_expenses)).performClick();
                return (PaymentActivity) next();
            }
        }
        throw new AssertionError("no history row of " + amount);
    }

    private static ListAdapter historyAdapter(MainActivity main) {
        return ((ListView) main.findViewById(R.id.listview_expenses)).getAdapter();
    }

    /** The amount shown for the named category's group in the home page's report. */
    private static String groupAmount(MainActivity main, String category) throws InterruptedException {
        ExpandableListView groups = main.findViewById(R.id.expan_view_group_items);
        String[] amount = new String[1];
        // Polls until a group whose name label equals the category appears, then takes that
        // group's amount text, for example -25.0.
        waitFor(() -> {
            ExpandableListAdapter adapter = groups.getExpandableListAdapter();
            for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
                View group = adapter.getGroupView(i, false, null, groups);
                if (category.equals(((TextView) group.findViewById(R.id.cgl_cat_name)).getText().toString())) {
                    amount[0] = ((TextView) group.findViewById(R.id.cgl_amount)).getText().toString();
                    return true;
                }
            }
            return false;
        }, 10000);
        return amount[0];
    }

    private static void addTag(HashTagListActivity tags, String name) {
        // Typing into the add field and pressing the add image stores the tag; an empty name
        // stores nothing.
        setText(tags, R.id.edt_hashtag_add, name);
        tags.findViewById(R.id.img_hashtag_add).performClick();
        idle(100);
    }

    /** The tag list, opened from a new payment's hashtag button. */
    private static HashTagListActivity openTags(MainActivity main) throws Exception {
        openNewPayment(main).findViewById(R.id.img_payment_hashtag).performClick();
        return (HashTagListActivity) next();
    }

    private static ListView tagList(HashTagListActivity tags) {
        return tags.findViewById(R.id.lst_hashtaglist);
    }

    private static View tagBox(HashTagListActivity tags, String name) {
        ListView list = tagList(tags);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each call builds a new row without a convertView, so the returned box is not
            // attached to the screen.
            CheckBox box = list.getAdapter().getView(i, null, list).findViewById(R.id.chb_hashtag);
            if (name.equals(box.getText().toString())) {
                return box;
            }
        }
        throw new AssertionError("no tag " + name);
    }

    /** The tag's checkbox in the row the list shows on screen. */
    private static CheckBox shownTagBox(HashTagListActivity tags, String name) {
        ListView list = tagList(tags);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows the list has laid out are searched, unlike tagBox.
            CheckBox box = list.getChildAt(i).findViewById(R.id.chb_hashtag);
            if (name.equals(box.getText().toString())) {
                return box;
            }
        }
        throw new AssertionError("no shown tag " + name);
    }

    private static Activity next() throws InterruptedException {
        Activity next = Launcher.next(3000);
        // Launcher.next gives null when no activity starts within 3000 ms.
        assertTrue("no activity started", next != null);
        return next;
    }

    private static int count(String sql) {
        // Reads the first cell of the first row as an int, so the query must return at least one
        // row.
        return Integer.parseInt(DataBaseFunctions.gettable(sql)[0][0]);
    }

    private static int imageRows(String guid) {
        // The guid is pasted into the SQL text as a quoted literal.
        return count("select count(1) from expense_images where guid='" + guid + "'");
    }

    private static File photoFile(String guid) {
        // The file a photo is kept in: Expense Manager/ExpenseImages/ followed by the guid and
        // .png under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Expense Manager/ExpenseImages/" + guid + ".png");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The number a label shows before its currency. */
    private static double shown(Activity activity, int id) {
        // Takes the text before the first space, so a label showing -25.5 followed by a currency
        // gives -25.5.
        return Double.parseDouble(text(activity, id).split(" ")[0]);
    }

    /** The lifetime balance in the drawer header, "label: amount currency". */
    private static double drawerBalance(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        String text = ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_acc_nav_balance)).getText().toString();
        // Takes the text after the last colon-space, then the part before the following space: a
        // header ending in ": 75 " plus a currency gives 75.
        return Double.parseDouble(text.substring(text.lastIndexOf(": ") + 2).split(" ")[0]);
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked after an idle on every pass, so it runs at least once even with
        // a zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout fails the test with "timed out" instead of returning, and only after a
            // check has been made.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives app worker threads time to run between looper idles.
            Thread.sleep(20);
        }
    }

    private static void showPage(MainActivity main, int navItem) {
        ((BottomNavigationView) main.findViewById(R.id.bottomnavview)).setSelectedItemId(navItem);
        // 500 ms of idling lets the selected page build its views before they are looked up.
        idle(500);
    }

    private static View findTile(View view, String name) {
        // A category name label with matching text marks the tile; the loop then climbs parents
        // until the parent is list_sub_groups and returns that child as the whole tile.
        if (view.getId() == R.id.lbl_category_name && name.equals(((TextView) view).getText().toString())) {
            View tile = view;
            while (((View) tile.getParent()).getId() != R.id.list_sub_groups) {
                tile = (View) tile.getParent();
            }
            return tile;
        }
        // Depth-first search through the children; the first match in child order is returned, and
        // null means no tile with that name is shown.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTile(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
