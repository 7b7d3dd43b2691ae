/*
 * Drives the drawer's backup screen on a freshly registered install: backing up to external
 * storage, sharing and deleting a backup file, and restoring it, then checks the file, the list
 * row, the restore report and the database. Database state is compared through sections(), which
 * runs each SECTIONS query and turns its rows into sorted strings, so a snapshot taken before a
 * backup can be set against one taken after a restore. The helpers act on ShadowDialog's latest
 * dialog, so each click must be followed by a wait for the dialog it opens before the next one is
 * answered. Tests that damage a backup file first back up a single expense with
 * backUpBreadAndChange and delete the expenses, so the restore report shows how many rows came
 * back.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import control.smart.expensemanager.Activities.BackupActivity;
import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Budget;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.DBObjects.ExpenseImages;
import control.smart.expensemanager.DBObjects.HashTagList;
import control.smart.expensemanager.DBObjects.Template;

/** Backup and restore on storage, from the drawer's backup screen. */
public class BackupTest extends AppTestBase {

    /** Every section of a backup as rows keyed by guid, with ids replaced by the guids they name. */
    private static final String[] SECTIONS = {
            "select guid,name,description,currency,icon_path from accounts",
            "select t.guid,(select p.guid from category_tree p where p.id=t.parent_id)," + account("t")
                    + " from category_tree t where t.guid<>'96d97b1e-216d-46c0-b96a-00000000000'",
            "select guid,name,description,icon_path,type,ignoreinbalance from category_info",
            "select e.guid," + category("e") + ",e.payment_date,e.amount,e.narrative,e.currency," + account("e")
                    + ",e.status,e.type,e.hashtags,e.ignoreinbalance from expenses e",
            "select e.guid," + category("e") + ",e.amount,e.narrative,e.currency," + account("e")
                    + ",e.type,e.hashtags from templates e",
            "select e.guid," + category("e") + ",e.limit_value,e.currency," + account("e") + ",e.type from budgets e",
            "select e.guid,e.create_date,e.name," + account("e") + ",e.status from hashtaglist e",
            "select guid,image_path from expense_images"};

    /**
     * Backs up once and checks the file on storage and the first row the backup list shows for it.
     */
    @Test
    public void theStorageButtonWritesTodaysFileWithProgressAndTheListShowsIt() throws Exception {
        BackupActivity backup = openBackups(register());
        backupToStorage(backup);

        // A progress dialog was shown during the backup and has been dismissed by the time the
        // success message appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
        File file = todaysFile();
        assertTrue(file.isFile());
        // The file is read as UTF-8; its first line is the accounts section tag followed by CRLF.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("<accounts>\r\n"));
        View row = row(backup, 0);
        assertEquals(file.getName(), text(row, R.id.acc_backup_name));
        // The size shows kilobytes with grouping and at most one decimal, e.g. 2150 bytes gives
        // 2150 / 1024 = 2.0996, shown as "2.1 KB".
        assertEquals(new DecimalFormat("#,##0.#").format(file.length() / 1024.0) + " KB", text(row, R.id.bck_size));
        // The format has no locale, so the expected date uses the default locale, as the row must.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(file.lastModified())),
                text(row, R.id.acc_backup_modifydate));
    }

    /**
     * Backs up two accounts, wipes the database as a reinstall would, registers again and
     * restores, then checks the report, the rows of every section and the drawer header.
     */
    @Test
    public void aSecondAccountRestoredIntoAFreshInstallBringsBackEverySectionAndShows() throws Exception {
        MainActivity main = register();
        // Keeps the registered account so it can be selected again after addSecondAccount changes
        // the selection.
        ExpenseAccount first = MainActivity.SelectedAccount;
        addSecondAccount();
        MainActivity.SelectedAccount = first;
        List<List<String>> before = sections();
        // Row counts per section are taken before the reinstall; the expected restore report is
        // built from them.
        int[] sizes = new int[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++)
            sizes[i] = before.get(i).size();
        backupToStorage(openBackups(main));

        // A fresh install on the same device: the backup file stays on storage.
        RuntimeEnvironment.getApplication().deleteDatabase("mydatabase");
        // Deleting the database leaves the app's statics in memory, so they are cleared again as
        // on a real fresh start.
        resetStatics();
        main = register();
        BackupActivity backup = openBackups(main);
        // The file written before the wipe is still listed, in the first row.
        assertEquals(todaysFile().getName(), text(row(backup, 0), R.id.acc_backup_name));
        restore(backup, 0);

        // The report counts every row added: the fixed "uncategorized" category was merged by guid.
        assertEquals(report(sizes[0], sizes[1], sizes[2] - 1, sizes[3], sizes[4], sizes[5], sizes[6], sizes[7]),
                message(ShadowDialog.getLatestDialog()));
        // only() keeps the rows of the restored guids, so rows made by the second registration do
        // not affect the per-section comparison.
        List<List<String>> after = sections();
        for (int i = 0; i < SECTIONS.length; i++)
            assertEquals(SECTIONS[i], before.get(i), only(after.get(i), before.get(i)));

        // The restored second account is the selected one, with its expense, beside the two others.
        idle(100);
        // The first header view of the navigation drawer shows the selected account and the icons
        // of the other accounts.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Travel", text(header, R.id.lbl_username));
        // The balance text ends with the single Travel expense of 42.5 EUR, taken as negative.
        assertTrue(text(header, R.id.txt_acc_nav_balance), text(header, R.id.txt_acc_nav_balance).endsWith(": -42.5 EUR"));
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_image2).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_image3).getVisibility());
        // Three accounts: the one made by the new registration and the two restored ones.
        assertEquals(3, MainActivity.expenseAccounts.size());
    }

    /**
     * Shares the backup through a chooser, then deletes it: a "no" answer keeps the file and a
     * "yes" answer removes it.
     */
    @Test
    public void deleteRemovesTheFileOnlyAfterYesAndShareSendsIt() throws Exception {
        BackupActivity backup = openBackups(register());
        backupToStorage(backup);
        File file = todaysFile();

        row(backup, 0).findViewById(R.id.bck_share).performClick();
        // The chooser is the next activity intent recorded by the application's shadow.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a content URI the picked app may read, as Android allows no file:// URI.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content URI through the resolver must return one row whose display name and
        // size match the backup file.
        try (Cursor shared = backup.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(file.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }

        row(backup, 0).findViewById(R.id.bck_delete).performClick();
        assertEquals(AppLanguages.Read("msg_sure_delete"), message(ShadowDialog.getLatestDialog()));
        // Answering no must leave the file in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());

        // The row is built again from the adapter, because the question dialog took over the
        // earlier click.
        row(backup, 0).findViewById(R.id.bck_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        ListView list = backup.findViewById(R.id.listview_backups);
        // The list is refreshed after the delete, so the test polls until the adapter is empty.
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /**
     * Restores over an install that still has all of its rows except the deleted expense; only
     * that expense is added.
     */
    @Test
    public void restoringOverTheSameDataAddsOnlyTheRowsWhoseGuidIsMissing() throws Exception {
        MainActivity main = register();
        Expense.AddExpense("2", "USD", "12.5", DataBaseFunctions.SysDate(), "Bread", false, "", false);
        List<List<String>> before = sections();
        BackupActivity backup = openBackups(main);
        backupToStorage(backup);
        // Only the expense table is emptied, so every other section already holds the backed-up
        // guids.
        DataBaseFunctions.ExecuteCommand("delete from expenses");

        restore(backup, 0);

        // The fourth count is the expense that came back; every other section adds nothing.
        assertEquals(report(0, 0, 0, 1, 0, 0, 0, 0), message(ShadowDialog.getLatestDialog()));
        assertEquals(before, sections());
    }

    /**
     * Splits one expense line of the file with a line break; restore drops that line and keeps the
     * rest.
     */
    @Test
    public void aLineBrokenByALineBreakIsSkippedAndTheRestIsRestored() throws Exception {
        MainActivity main = register();
        Expense.AddExpense("2", "USD", "12.5", DataBaseFunctions.SysDate(), "Bread", false, "", false);
        Expense.AddExpense("3", "USD", "30", DataBaseFunctions.SysDate(), "Dinner", false, "", false);
        BackupActivity backup = openBackups(main);
        backupToStorage(backup);
        DataBaseFunctions.ExecuteCommand("delete from expenses");
        File file = todaysFile();
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Lines of the file end with CRLF and fields follow semicolons, so putting a CRLF inside
        // "Bread" cuts that expense's line in two.
        Files.write(file.toPath(), text.replace(";Bre", ";Bre\r\n").getBytes(StandardCharsets.UTF_8));

        restore(backup, 0);

        assertEquals(report(0, 0, 0, 1, 0, 0, 0, 0), message(ShadowDialog.getLatestDialog()));
        // Only the unbroken "Dinner" expense is back in the table.
        String[][] expenses = DataBaseFunctions.gettable("select narrative from expenses");
        assertEquals(1, expenses.length);
        assertEquals("Dinner", expenses[0][0]);
    }

    /**
     * A narrative holding both the field separator and a newline must come back unchanged in
     * expenses and in templates.
     */
    @Test
    public void aNarrativeWithASemicolonAndALineBreakIsRestoredWhole() throws Exception {
        MainActivity main = register();
        String narrative = "Bread; milk\nand eggs";
        Expense.AddExpense("2", "USD", "12.5", DataBaseFunctions.SysDate(), narrative, false, "", false);
        Template.AddTemplate("2", "USD", "3", narrative, false, "", MainActivity.SelectedAccount.ID);
        List<List<String>> before = sections();
        BackupActivity backup = openBackups(main);
        backupToStorage(backup);
        DataBaseFunctions.ExecuteCommand("delete from expenses");
        DataBaseFunctions.ExecuteCommand("delete from templates");

        restore(backup, 0);

        // The whole snapshot matches, so the narrative was stored back byte for byte in both
        // tables.
        assertEquals(before, sections());
    }

    /**
     * With the table behind the expense-photos section dropped, backing up fails: no success
     * message and no file.
     */
    @Test
    public void aSectionThatCannotBeReadFailsTheBackupAndWritesNoFile() throws Exception {
        BackupActivity backup = openBackups(register());
        ListView list = backup.findViewById(R.id.listview_backups);
        // Waits for the list's first adapter and keeps a reference to it, so a refresh shows up as
        // a different adapter object.
        waitFor(() -> list.getAdapter() != null);
        Object shown = list.getAdapter();
        // A database without the table of expense photos, as one made before photos were kept.
        DataBaseFunctions.ExecuteCommand("drop table expense_images");

        // The first button opens the backup menu and the second starts the backup to storage.
        backup.findViewById(R.id.fab_backup).performClick();
        backup.findViewById(R.id.fab_backup_sd).performClick();
        // The backup screen replaces the list adapter once the backup attempt is over, even though
        // it failed.
        waitFor(() -> list.getAdapter() != shown);

        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> AppLanguages.Read("msg_success_backup").equals(message(d))));
        assertFalse(todaysFile().exists());
        // Nothing was written, so the refreshed list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * The regex skips the line right after the category tree tag, keeps the leading digits and
     * semicolon of the next line, and replaces the field that follows with "damaged"; restore
     * skips that category and still brings back the expense.
     */
    @Test
    public void aCategorySkippedForItsDamagedGuidLeavesTheRestRestored() throws Exception {
        // The first category of the tree loses its guid.
        BackupActivity backup = backUpBreadAndChange(text -> text.replaceFirst("(<cat_tree>\r\n[^\r]*\r\n\\d+;)[^;]*", "$1damaged"));

        restore(backup, 0);

        // The damaged category adds nothing, and the expense is still counted and stored.
        assertEquals(report(0, 0, 0, 1, 0, 0, 0, 0), message(ShadowDialog.getLatestDialog()));
        assertEquals("Bread", DataBaseFunctions.ExecuteSelect("select narrative from expenses"));
    }

    /**
     * The cut starts from the templates tag: adding 13 (the tag plus CRLF) gives the start of the
     * next line, the next CRLF ends that line, adding 2 moves to the line after it, and 40 of that
     * line's characters are kept.
     */
    @Test
    public void aBackupCutShortIsRestoredUpToTheCutAndClosesItsProgress() throws Exception {
        // Cut in the first template row, just after its guid.
        BackupActivity backup = backUpBreadAndChange(
                text -> text.substring(0, text.indexOf("\r\n", text.indexOf("<templates>\r\n") + 13) + 2 + 40));

        // restore() also sees that no progress dialog is left showing.
        restore(backup, 0);

        // Sections before the cut are restored, so the expense counts as added even though the
        // file ends inside the templates.
        assertEquals(report(0, 0, 0, 1, 0, 0, 0, 0), message(ShadowDialog.getLatestDialog()));
    }

    // region helpers

    private static BackupActivity openBackups(MainActivity main) throws InterruptedException {
        // Opening the backup item must be handled by the drawer menu, which then starts
        // BackupActivity.
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_backup, 0));
        // Takes the activity the app starts next, as the AppTestBase helpers do.
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof BackupActivity);
        return (BackupActivity) next;
    }

    /** Opens the button menu, picks storage and waits for the success message. */
    private static void backupToStorage(BackupActivity backup) throws InterruptedException {
        // The backup button only opens the choices; the storage button starts the backup.
        backup.findViewById(R.id.fab_backup).performClick();
        backup.findViewById(R.id.fab_backup_sd).performClick();
        // The backup runs outside the main thread, so the test polls until the latest dialog shows
        // the success message.
        waitFor(() -> AppLanguages.Read("msg_success_backup").equals(message(ShadowDialog.getLatestDialog())));
        // Closes the success dialog so that later helpers see the next dialog as the latest one.
        answer(DialogInterface.BUTTON_POSITIVE);
        ListView list = backup.findViewById(R.id.listview_backups);
        // Returns only once the list shows at least one backup, so callers can read row 0.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    /** Backs up an expense "Bread" to storage, deletes the expenses and rewrites the file by change. */
    private BackupActivity backUpBreadAndChange(UnaryOperator<String> change) throws Exception {
        // Each call registers again, so the file holds one account with the single expense
        // "Bread".
        MainActivity main = register();
        Expense.AddExpense("2", "USD", "12.5", DataBaseFunctions.SysDate(), "Bread", false, "", false);
        BackupActivity backup = openBackups(main);
        backupToStorage(backup);
        DataBaseFunctions.ExecuteCommand("delete from expenses");
        Path file = todaysFile().toPath();
        // The whole file is read as UTF-8, passed through the change and written back over today's
        // file.
        Files.write(file, change.apply(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return backup;
    }

    /** Restores the backup in the given row after the question and waits for the report. */
    private static void restore(BackupActivity backup, int position) throws InterruptedException {
        // The restore button asks a question first; the message check makes sure the right dialog
        // gets answered.
        row(backup, position).findViewById(R.id.bck_restore).performClick();
        assertEquals(AppLanguages.Read("lbl_sure"), message(ShadowDialog.getLatestDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first ten characters of the report text do not depend on the counts, so the wait
        // matches any report; the text must be at least ten characters long or substring throws.
        String start = AppLanguages.Read("msg_restore_result").substring(0, 10);
        waitFor(() -> message(ShadowDialog.getLatestDialog()).startsWith(start));
        // Every progress dialog the restore opened has been closed by the time the report shows.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /**
     * Fills placeholders {1}, {2}, ... in order; e.g. report(0, 0, 0, 1) puts 1 in {4} and 0 in
     * the first three, and any placeholder beyond the arguments stays as it is.
     */
    private static String report(int... added) {
        String message = AppLanguages.Read("msg_restore_result");
        for (int i = 0; i < added.length; i++)
            message = message.replace("{" + (i + 1) + "}", Integer.toString(added[i]));
        return message;
    }

    /** A second account "Travel" with an expense, its image, a template, a budget and a hashtag. */
    private static void addSecondAccount() {
        // Builds the account through CreateAccount, then adds one row per section with it.
        ExpenseAccount travel = new ExpenseAccount();
        travel.Name = "Travel";
        travel.Description = "Trips";
        travel.Currency = "EUR";
        travel.IconPath = "food.png";
        ExpenseAccount.CreateAccount(travel);
        // Selects the account loaded for GetFirstAccountID; its ID keys the lookups and rows added
        // below.
        MainActivity.SelectedAccount = ExpenseAccount.LoadAccount(ExpenseAccount.GetFirstAccountID());
        int id = MainActivity.SelectedAccount.ID;
        Expense.AddExpense("5", "EUR", "42.5", DataBaseFunctions.SysDate(), "Fuel to the coast", false, "#trip", false);
        ExpenseImages image = new ExpenseImages();
        // The image takes the guid of that account's expense, which ties the image row to the
        // expense.
        image.Guid = DataBaseFunctions.ExecuteSelect("select guid from expenses where account_id=" + id);
        image.ImagePath = image.Guid + ".png";
        // The image path is made from that guid.
        ExpenseImages.Add(image);
        Template.AddTemplate("6", "EUR", "3", "Bus", false, "#trip", id);
        Budget budget = new Budget();
        budget.CategoryId = 4;
        budget.Limit = 80d;
        budget.Currency = "EUR";
        budget.Type = "M";
        budget.AccountId = id;
        Budget.AddBudget(budget);
        HashTagList tag = new HashTagList();
        tag.Name = "trip";
        HashTagList.AddHashTagList(tag);
    }

    /**
     * Each row becomes its Arrays.asList string, e.g. "[g1, name]"; sorting makes the comparison
     * ignore the order the queries return.
     */
    private static List<List<String>> sections() {
        List<List<String>> sections = new ArrayList<>();
        for (String sql : SECTIONS) {
            List<String> rows = new ArrayList<>();
            for (String[] row : DataBaseFunctions.gettable(sql))
                rows.add(Arrays.asList(row).toString());
            Collections.sort(rows);
            sections.add(rows);
        }
        return sections;
    }

    /** The rows of {@code rows} whose guid (first column) is one of {@code of}'s. */
    private static List<String> only(List<String> rows, List<String> of) {
        // The guid is the text between "[" and the first comma, e.g. "[abc, x]" gives "abc".
        List<String> guids = new ArrayList<>();
        for (String row : of)
            guids.add(row.substring(1, row.indexOf(',')));
        List<String> found = new ArrayList<>();
        // Rows of rows whose guid is missing from of are left out; the order of rows is kept.
        for (String row : rows) {
            if (guids.contains(row.substring(1, row.indexOf(','))))
                found.add(row);
        }
        return found;
    }

    /**
     * Maps an account id to that account's guid, so snapshots compare across installs where ids
     * differ.
     */
    private static String account(String alias) {
        return "(select a.guid from accounts a where a.id=" + alias + ".account_id)";
    }

    /**
     * Same as account(), for the category tree.
     */
    private static String category(String alias) {
        return "(select t.guid from category_tree t where t.id=" + alias + ".category_id)";
    }

    /**
     * Backups are named by today's date as dd-MM-yyyy with the .embf ending, in the app's folder
     * on external storage.
     */
    private static File todaysFile() {
        return new File(Environment.getExternalStorageDirectory(), "Expense Manager/Backups/"
                + new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()) + ".embf");
    }

    /**
     * Builds a new row view from the adapter instead of reading the one on screen, so it reflects
     * the current data.
     */
    private static View row(BackupActivity backup, int position) {
        ListView list = backup.findViewById(R.id.listview_backups);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The dialogs answered here are androidx AlertDialogs; the short idle lets the work posted by
     * the click run.
     */
    private static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(10);
    }

    // endregion
}
