/*
 * Turns the app's database into one text backup and writes it either to a folder on external
 * storage or to a new Google Drive file. DoBackup chooses the target from the BackupOption. Each
 * target opens the progress shower, builds the whole text with BuildBackupString, writes it,
 * closes the shower and logs an analytics event. BuildBackupString calls eight section writers in
 * a fixed order; each one opens a readable database from the shared DBHelper, appends one tagged
 * section and closes it. Writers record and rethrow their errors, so any failure stops the backup
 * before anything is written.
 */
package control.smart.expensemanager.others;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.Interfaces.IProcessShower;
import control.smart.expensemanager.gdrive.DriveServiceHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class Backuper {
    /**
     * Number of step values BuildBackupString reports (1 to 8, one per section), so a progress
     * display can use it as its maximum; adding or removing a section means changing both.
     */
    public static final int StepsCount = 8;
    /**
     * Assigned on every Drive backup by DoSGDriveBackup and read by WriteToGDriveFile, which
     * therefore must only run after that assignment.
     */
    static DriveServiceHelper driveServiceHelper;
    /**
     * Creates the app folder before its Backups subfolder because File.mkdir makes one level only;
     * mkdir results are ignored, so a failure shows up only when a caller checks the folder, as
     * DoSDCardBackup does.
     */
    public static void PrepareBackupFolder()
    {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager");
        if (!folder.exists()) {
            folder.mkdir();
        }
        File backup_folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/Backups");
        if (!backup_folder.exists()) {
            backup_folder.mkdir();
        }
    }
    /**
     * Any exception from either target is recorded in Crashlytics and not rethrown; the result
     * tells the caller whether the backup finished (true) or failed (false).
     */
    public static boolean DoBackup(IProcessShower processShower, boolean isauto,BackupOption backupOption) {
        try {

            // One helper serves every section writer: each writer closes the database it opened,
            // and the next one reopens it from this helper.
            DBHelper helper = new DBHelper(MyApp.getContext());

            // Every location type other than GoogleDrive goes to the external-storage backup; a
            // null backupOption throws here and is reported as a failed backup.
            if(backupOption.backupSaveLocationType==BackupSaveLocationType.GoogleDrive)
            {
                DoSGDriveBackup(processShower, isauto, helper);
            }
            else
            {
                DoSDCardBackup(processShower, isauto, helper);
            }
            // True only means no exception reached this point; the Drive path also returns
            // normally without writing when no Drive helper is available.
            return true;
        }

        catch (Exception ex)
        {
            // Section writers record their own exception before rethrowing, so a writer failure is
            // recorded both there and here.
            FirebaseCrashlytics.getInstance().recordException(ex );
            return false;
        }
    }

    private static void DoSGDriveBackup(IProcessShower processShower, boolean isauto, DBHelper helper) throws ExecutionException, InterruptedException {
        // When no helper is returned the method ends before InitShower, so no progress is shown
        // and nothing is uploaded.
        driveServiceHelper = DriveServiceHelper.GetDriveServiceHelper ();
        if (driveServiceHelper == null) return;


        // A manual backup is named g_dd-MM-yyyy.embf and an automatic one g_auto_MM-yyyy.embf,
        // filled from the current date.
        String filename = GenerateFileNameGDrive(isauto);
        processShower.InitShower();
        // The full backup is held in memory as one string before the upload starts.
        String text = BuildBackupString(processShower,helper).toString();
        WriteToGDriveFile (filename,text);
        // Reached only when the upload finished; on an exception the shower is left open and
        // DoBackup returns false.
        processShower.CloseShower();
        MainActivity.LogFirebaseEventSimple("GDriveBackup");
    }

    /**
     * Blocks the calling thread on both Drive tasks, so this must not run on the main thread. A
     * file is created first and its id is then used to save the name and content; failures are
     * printed and passed on to the caller.
     */
    private static void WriteToGDriveFile(String filename,String text) throws ExecutionException, InterruptedException {

        try {

            // createFile yields the new file's id, which saveFile needs to set the name and
            // content, so the second call cannot start before the first finishes.
            String fileId= Tasks.await(driveServiceHelper.createFile());
            Tasks.await(driveServiceHelper.saveFile(fileId,filename,text));
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Checks the folder again after PrepareBackupFolder and fails without writing if it still
     * cannot be created, for example when storage is unavailable.
     */
    private static void DoSDCardBackup(IProcessShower processShower, boolean isauto, DBHelper helper) throws IOException {
        PrepareBackupFolder();
        File folder = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/Backups");
        if (!folder.exists()) {
            folder.mkdir();
        }

        if(!folder.exists())
            throw new IOException("Cannot create " + folder);

        // Manual names carry the day (dd-MM-yyyy.embf) and automatic ones only the month
        // (auto_MM-yyyy.embf), so an automatic backup replaces the earlier one from the same
        // month.
        String filename = GenerateFileName(isauto);


        processShower.InitShower();

        // An existing file with the same name is overwritten, so manual backups taken on the same
        // day replace each other. The backup is built before the file is opened, so a failed
        // section leaves the file as it was.
        File ff = new File(folder, filename);
        String text = BuildBackupString(processShower,helper).toString();
        // try-with-resources closes the writer even when write throws.
        try (FileWriter fileWriter = new FileWriter(ff)) {
            fileWriter.write(text);
        }

        // As in the Drive path, an exception before this line leaves the shower open.
        processShower.CloseShower();

        MainActivity.LogFirebaseEventSimple("Backup");
    }

    /**
     * Builds the same names as GenerateFileName with a g_ prefix added, which marks the name as a
     * Drive backup.
     */
    private static String GenerateFileNameGDrive(boolean isauto) {
        String filename = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()) + ".embf";
        if(isauto)
            filename = "auto_"+new SimpleDateFormat("MM-yyyy", Locale.ENGLISH).format(new Date()) + ".embf";
        filename="g_"+filename;
        return filename;
    }

    /**
     * Locale.ENGLISH keeps the formatted digits Latin whatever the device language; the date comes
     * from the device clock in its default time zone.
     */
    private static String GenerateFileName(boolean isauto) {
        String filename = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()) + ".embf";
        if(isauto)
            filename = "auto_"+new SimpleDateFormat("MM-yyyy", Locale.ENGLISH).format(new Date()) + ".embf";
        return filename;
    }

    /**
     * Runs the writers in this order: accounts, category tree, category info, expenses, templates,
     * budgets, hashtags, expense images. Writers rethrow their errors, so one failing section ends
     * the build and the caller writes nothing.
     */
    private static StringBuilder BuildBackupString(IProcessShower processShower,DBHelper helper)
    {
        StringBuilder stringBuilder = new StringBuilder();
        WriteAccounts(stringBuilder, helper,processShower);
        // After each section the shower gets an empty text and the next step number, 1 to 8,
        // matching StepsCount; per-row messages inside a section pass -1 instead.
        processShower.ShowMessage("",1);
        WriteCategoryTree(stringBuilder, helper,processShower);
        processShower.ShowMessage("",2);
        WriteCategoryInfo(stringBuilder, helper,processShower);
        processShower.ShowMessage("",3);
        WriteExpenses(stringBuilder, helper,processShower);
        processShower.ShowMessage("",4);
        WriteTemplates(stringBuilder, helper,processShower);
        processShower.ShowMessage("",5);
        WriteBudgets(stringBuilder, helper,processShower);
        processShower.ShowMessage("",6);
        WriteHashTags(stringBuilder, helper,processShower);
        processShower.ShowMessage("",7);
        WriteExpenseImages(stringBuilder, helper,processShower);
        processShower.ShowMessage("",8);

        return stringBuilder;
    }

    /**
     * Keeps a narrative in its column and row: "%", ";", CR and LF are written as %25, %3B, %0D and
     * %0A, which Restorer turns back.
     */
    static String EscapeField(String value) {
        // % is replaced first so the escapes added for the other characters are not escaped again:
        // "a;b%" becomes "a%3Bb%25", whereas replacing % last would turn %3B into %253B. A null
        // stays null and is appended as "null".
        return value == null ? null : value.replace("%", "%25").replace(";", "%3B").replace("\r", "%0D").replace("\n", "%0A");
    }

    /**
     * Each section is a tag line, a comma-separated header and rows separated by semicolons with
     * CRLF endings. Narratives go through EscapeField, other fields are written as they are, and a
     * null column is written as "null".
     */
    private static void WriteBudgets(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<budgets>\r\n");
            sb.append("guid,category_id,limit_value,currency,account_id,TYPE\r\n");
            // One-element array holding the row count shown in the progress messages.
            final int[] counter = {0};
            Cursor c = db.rawQuery("select guid,category_id,limit_value,currency,account_id,type  from budgets t1", null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop
            // writes nothing and the section holds only its tags and header.
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(c.getString(3));
                sb.append(";");
                sb.append(c.getString(4));
                sb.append(";");
                sb.append(c.getString(5));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_budgets_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            sb.append("</budgets>");
            c.close();
            // The database is closed after each section; the next writer reopens it through
            // getReadableDatabase.
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            // Rethrown after recording, so the build stops here and DoBackup reports the failure.
            throw ex;
        }
    }

    /**
     * Only the guid and stored image path are written; the image files themselves are not part of
     * this text.
     */
    private static void WriteExpenseImages(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<expenseimages>\r\n");
            sb.append("guid,image_path\r\n");
            final int[] counter = {0};
            Cursor c = db.rawQuery("select guid,image_path from expense_images", null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_expenseimages_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            sb.append("</expenseimages>");
            c.close();
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }

    /**
     * Writes every HASHTAGLIST row with guid, creation date, name, account and status, using the
     * same row format as the other sections.
     */
    private static void WriteHashTags(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<hashtags>\r\n");
            sb.append("guid,create_date,name,account_id,status\r\n");
            final int[] counter = {0};
            Cursor c = db.rawQuery("select guid,create_date,name,account_id,status  from HASHTAGLIST t1", null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(c.getString(3));
                sb.append(";");
                sb.append(c.getString(4));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_budgets_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            sb.append("</hashtags>");
            c.close();
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }

    /**
     * Like expenses but without payment date, status or IgnoreInBalance; the narrative at index 3
     * is the only field passed through EscapeField.
     */
    private static void WriteTemplates(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<templates>\r\n");
            sb.append("guid,category_id,amount,narrative,currency,account_id,TYPE,HashTags\r\n");
            final int[] counter = {0};
            Cursor c = db.rawQuery("select guid,category_id,amount,narrative,currency,account_id,TYPE,HashTags  from templates t1", null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(EscapeField(c.getString(3)));
                sb.append(";");
                sb.append(c.getString(4));
                sb.append(";");
                sb.append(c.getString(5));
                sb.append(";");
                sb.append(c.getString(6));
                sb.append(";");
                sb.append(c.getString(7));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_templates_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            c.close();
            sb.append("</templates>");
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }

    /**
     * Writes all eleven expense columns in header order; only the narrative at index 4 is escaped,
     * so the other columns must not contain ';' or a line break for the row to stay aligned.
     */
    private static void WriteExpenses(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<expenses>\r\n");
            sb.append("guid,category_id,payment_date,amount,narrative,currency,account_id,status,TYPE,HashTags,IgnoreInBalance\r\n");
            final int[] counter = {0};
            // Amounts and dates are read with getString, which gives SQLite's text form of
            // whatever value is stored.
            Cursor c = db.rawQuery("select guid,category_id,payment_date,amount,narrative,currency,account_id,status,TYPE,HashTags,IgnoreInBalance  from expenses t1", null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(c.getString(3));
                sb.append(";");
                sb.append(EscapeField(c.getString(4)));
                sb.append(";");
                sb.append(c.getString(5));
                sb.append(";");
                sb.append(c.getString(6));
                sb.append(";");
                sb.append(c.getString(7));
                sb.append(";");
                sb.append(c.getString(8));
                sb.append(";");
                sb.append(c.getString(9));
                sb.append(";");
                sb.append(c.getString(10));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_expenses_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            c.close();

            sb.append("</expenses>");
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }

    /**
     * Category info rows are keyed by the numeric id, the same id WriteCategoryTree writes, not by
     * a guid.
     */
    private static void WriteCategoryInfo(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<cat_info>\r\n");
            sb.append("id,name,description,icon_path,type,ignoreinbalance\r\n");
            final int[] counter = {0};
            Cursor c = db.rawQuery("select id,name,description,icon_path,type,ignoreinbalance from CATEGORY_INFO t1", null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(c.getString(3));
                sb.append(";");
                sb.append(c.getString(4));
                sb.append(";");
                sb.append(c.getString(5));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_categoryinfo_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            c.close();

            sb.append("</cat_info>");
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }

    private static void WriteCategoryTree(StringBuilder sb, DBHelper helper, IProcessShower processShower) {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("\r\n<cat_tree>\r\n");
            sb.append("id,guid,parentguid,account_id\r\n");
            final int[] counter = {0};
            // The subquery swaps parent_id for the parent's guid, so the parent is written as a
            // guid rather than a local id; a node whose parent_id matches no row gets NULL,
            // written as "null".
            Cursor c = db.rawQuery("select id,guid,(select guid from category_tree where id=t1.parent_id) parentguid,account_id from category_tree t1", null);
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(c.getString(3));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_categorytree_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            c.close();

            sb.append("</cat_tree>");
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }

    /**
     * Written first and without a leading CRLF, so the file begins with <accounts>; every later
     * section starts with CRLF to end the line of the previous closing tag.
     */
    private static void WriteAccounts(StringBuilder sb, DBHelper helper,IProcessShower processShower)
    {
        try {
            SQLiteDatabase db;
            db = helper.getReadableDatabase();
            sb.append("<accounts>\r\n");
            sb.append("id,guid,name,description,currency,icon_path\r\n");
            Cursor c = db.rawQuery("select id,guid,name,description,currency,icon_path from accounts", null);
            final int[] counter = {0};
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                sb.append(c.getString(0));
                sb.append(";");
                sb.append(c.getString(1));
                sb.append(";");
                sb.append(c.getString(2));
                sb.append(";");
                sb.append(c.getString(3));
                sb.append(";");
                sb.append(c.getString(4));
                sb.append(";");
                sb.append(c.getString(5));
                sb.append("\r\n");
                counter[0]++;
                processShower.ShowMessage(AppLanguages.Read("lbl_account_backup") + " " + counter[0],-1);
                c.moveToNext();
            }
            c.close();
            sb.append("</accounts>");
            db.close();
        }
        catch (Exception ex)
        {
            FirebaseCrashlytics.getInstance().recordException(ex );
            throw ex;
        }
    }


}
