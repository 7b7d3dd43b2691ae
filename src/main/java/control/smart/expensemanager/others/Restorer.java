/*
 * Restores a backup into the app's SQLite database, reading it line by line either from a file
 * under external storage or, when Google Drive sync is on, from a Drive file split on CRLF. Marker
 * lines such as "<accounts>" choose the section being read. Within a section the first line
 * holding the expected column names becomes that section's header, and each later line is split on
 * ";" and inserted unless a row with the same guid already exists. Account and category tree
 * sections must come before the sections that use them, because their old ids are mapped to
 * database ids in backupAccounts and backupcategories, which later lines look up. Progress is
 * shown through the IProcessShower on the UI thread, and counts of inserted rows go into the
 * returned RestorerResult.
 */
package control.smart.expensemanager.others;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.Interfaces.IProcessShower;
import control.smart.expensemanager.gdrive.DriveServiceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * One instance holds the state of a restore: the current section, the captured headers and the
 * old-to-new id maps, all filled while lines are read in file order.
 */
public class Restorer {

    Backup _item;
    Activity _activity;
    IProcessShower _iProcessShower;
    /**
     * Every AddOrUpdate method bumps a counter on this object, and Restore returns this same
     * object.
     */
    RestorerResult result = new RestorerResult();
    /**
     * Name of the current section, set by marker lines; it is "" between sections and null before
     * the first marker.
     */
    String readingnow = null;
    DriveServiceHelper driveServiceHelper;

    public Restorer(Backup item, Activity activity, IProcessShower iProcessShower) {

        _item = item;
        _activity = activity;
        _iProcessShower = iProcessShower;

    }

    /**
     * Runs the whole restore on the calling thread; Tasks.await blocks and may not be used on the
     * main thread, so this belongs on a worker thread. Any exception is sent to Crashlytics and
     * gives isSuccess false; rows inserted before the failure stay in the database.
     */
    public RestorerResult Restore() {
        DBHelper dbHelper = new DBHelper(_activity);
        try {
            // Clears the id maps and six of the headers, so a header captured in an earlier run on
            // this instance is not reused for those sections.
            ResetHelpData();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            readingnow = null;

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _iProcessShower.InitShower();

                }
            });


            // A one-element array lets the anonymous Runnable in ProcessFileLine change the
            // progress counter.
            final int[] index = {0};
            if (!AppSettings.IsGoogleDriveSynced()) {
                // The path is the external storage root plus "/Expense Manager/Backups/" plus the
                // backup's file name.
                File sourceFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Expense Manager/Backups/" + _item.FileName);
                try (BufferedReader br = new BufferedReader(new FileReader(sourceFile))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        ProcessFileLine(line, db, index);
                    }
                }
            } else {
                driveServiceHelper = DriveServiceHelper.GetDriveServiceHelper();
                // Tasks.await waits for the Drive read and rethrows its failure, which ends in the
                // catch below; the second value of the returned pair is the file text.
                String xtext = Tasks.await(driveServiceHelper.readFile(_item.FileName)).second;
                // Splitting on CRLF can leave empty entries, so those are skipped below; the local
                // branch passes every line from readLine on as is.
                String[] lines = xtext.split("\r\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line == null || line.equals("")) {
                        continue;
                    }
                    ProcessFileLine(lines[i], db, index);
                }


            }

            // The database is closed before the account query below, which is made without this db
            // handle.
            dbHelper.close();

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _iProcessShower.CloseShower();

                }
            });

            MainActivity.SelectedAccount = null;

            // Selects the account with the highest id as the current one, replacing the cached
            // selection cleared just above.
            AppSettings.SetSelectedAccountID(Integer.valueOf(DataBaseFunctions.ExecuteSelect("select max(id) from accounts")));

            HelperFunctions.sendNotification(_activity, "BackupRestored");

            result.isSuccess = true;
            return result;

        } catch (Exception ex) {
            // The failure path also closes the database and the progress UI, so neither is left
            // open.
            result.isSuccess = false;
            FirebaseCrashlytics.getInstance().recordException(ex);
            dbHelper.close();
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _iProcessShower.CloseShower();
                }
            });
            return result;
        }
    }


    /**
     * Removes every single quote first, because values are later wrapped in single quotes to build
     * SQL; for example "Joe's;x" becomes "Joes;x". Marker lines only switch readingnow. Every
     * other line goes to ProcessLine and advances the progress count.
     */
    private void ProcessFileLine(String s, SQLiteDatabase db, int[] index) {
        String newline = s.replace("'", "");
        if (newline.equals("<accounts>")) {
            readingnow = "Account";
        } else if (newline.equals("</accounts>")) {
            readingnow = "";
        } else if (newline.equals("<cat_tree>")) {
            readingnow = "CategoryTree";
        } else if (newline.equals("</cat_tree>")) {
            readingnow = "";
        } else if (newline.equals("<cat_info>")) {
            readingnow = "CategoryInfo";
        } else if (newline.equals("</cat_info>")) {
            readingnow = "";
        } else if (newline.equals("<expenses>")) {
            readingnow = "Expenses";
        } else if (newline.equals("</expenses>")) {
            readingnow = "";
        } else if (newline.equals("<templates>")) {
            readingnow = "Templates";
        } else if (newline.equals("</templates>")) {
            readingnow = "";
        } else if (newline.equals("<budgets>")) {
            readingnow = "Budgets";
        } else if (newline.equals("</budgets>")) {
            readingnow = "";
        } else if (newline.equals("<hashtags>")) {
            readingnow = "HashTags";
        } else if (newline.equals("</hashtags>")) {
            readingnow = "";
        } else if (newline.equals("<expenseimages>")) {
            readingnow = "ExpenseImages";
        } else if (newline.equals("</expenseimages>")) {
            readingnow = "";
        } else {
            // A marker must come before the first data line; with readingnow still null,
            // ProcessLine throws and Restore returns a failed result.
            ProcessLine(newline, readingnow, db);
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The increment runs when the posted Runnable runs on the UI thread, so the
                    // number shown can lag behind the lines already processed.
                    _iProcessShower.ShowMessage(Integer.toString(index[0]++), 0);
                }
            });


        }
    }

    /**
     * backuptrees, HashTagsHeader and ExpenseImagesHeader are not reset here and keep their values
     * from an earlier Restore on the same instance.
     */
    private void ResetHelpData() {
        backupAccounts = new ArrayList<BackupAccount>();
        backupcategories = new ArrayList<BackupCategory>();
        AccountHeader = null;
        CategoryTreeHeader = null;
        CategoryInfoHeader = null;
        ExpensesHeader = null;
        TemplatesHeader = null;
        BudgetsHeader = null;

    }

    /**
     * Old-to-new id maps filled while reading accounts and the category tree; later sections
     * search them by OldId with a linear scan.
     */
    ArrayList<BackupAccount> backupAccounts = new ArrayList<BackupAccount>();
    ArrayList<BackupCategory> backupcategories = new ArrayList<BackupCategory>();
    /**
     * Each header is kept as read and used as the column list of the section's inserts, so the
     * data values must follow the same column order.
     */
    public String AccountHeader;
    public String CategoryTreeHeader;
    public String CategoryInfoHeader;
    public String ExpensesHeader;
    public String TemplatesHeader;
    public String BudgetsHeader;
    public String HashTagsHeader;
    public String ExpenseImagesHeader;

    /**
     * Each section is recognised by its header text, for example "id,guid" for accounts; after a
     * header is stored, every later line of that section counts as data. Only the branch named by
     * ready can match, and "" matches none, so lines between sections are dropped.
     */
    private void ProcessLine(String newLine, String ready, SQLiteDatabase db) {
        if (ready.equals("Account")) {
            if (AccountHeader == null && newLine.contains("id,guid")) AccountHeader = newLine;
            else {
                ProcessAccountLine(newLine, db);
            }
        }
        if (ready.equals("CategoryTree")) {
            if (CategoryTreeHeader == null && newLine.contains("id,guid"))
                CategoryTreeHeader = newLine.replace("parentguid", "parent_id");
            else {
                ProcessCategoryTreeLine(newLine, db);
            }
        }
        if (ready.equals("CategoryInfo")) {
            if (CategoryInfoHeader == null && newLine.contains("id,name")) {
                CategoryInfoHeader = newLine;
                // The category info header follows the whole tree section, so every tree row has
                // been inserted by now and parent guids can be resolved to ids.
                PopulateCategoryTreeParentId(db);
            } else {
                ProcessCategoryInfoLine(newLine, db);
            }
        }
        if (ready.equals("Expenses")) {
            if (ExpensesHeader == null && newLine.contains("guid,category_id"))
                ExpensesHeader = newLine;
            else {
                ProcessExpensesLine(newLine, db);
            }
        }
        if (ready.equals("Templates")) {
            if (TemplatesHeader == null && newLine.contains("guid,category_id"))
                TemplatesHeader = newLine;
            else {
                ProcessTemplatesLine(newLine, db);
            }
        }
        if (ready.equals("Budgets")) {
            if (BudgetsHeader == null && newLine.contains("guid,category_id"))
                BudgetsHeader = newLine;
            else {
                ProcessBudgetsLine(newLine, db);
            }
        }
        if (ready.equals("HashTags")) {
            if (HashTagsHeader == null && newLine.contains("guid,create_date"))
                HashTagsHeader = newLine;
            else {
                ProcessHashTagsLine(newLine, db);
            }
        }
        if (ready.equals("ExpenseImages")) {
            if (ExpenseImagesHeader == null && newLine.contains("guid,image_path"))
                ExpenseImagesHeader = newLine;
            else {
                ProcessExpenseImagesLine(newLine, db);
            }
        }
    }

    /**
     * For each tree line read, sets parent_id to -1 when the parent guid is null or the text
     * "null", and otherwise to the id of the row with the parent's guid. Rows that existed before
     * the restore are updated as well, since backuptrees holds every tree line.
     */
    private void PopulateCategoryTreeParentId(SQLiteDatabase db) {
        for (int i = 0; i < backuptrees.size(); i++) {
            CategoryTree tree = backuptrees.get(i);
            if (tree.ParentGuid == null || tree.ParentGuid.equals("null")) {
                DataBaseFunctions.ExecuteCommand("update category_tree  set parent_id=-1 where guid='" + tree.Guid + "'", db);

            } else {
                DataBaseFunctions.ExecuteCommand("update category_tree  set parent_id=(select t.id from category_tree t where guid='" + tree.ParentGuid + "') where guid='" + tree.Guid + "'", db);
            }
        }
    }

    private void ProcessCategoryInfoLine(String newLine, SQLiteDatabase db) {
        // The first value is the backup's category id; it is mapped to the restored category and
        // then replaced with the new id.
        String[] vals = newLine.split(";", -1);
        String OldID = vals[0];
        if (OldID.equals("")) return;
        BackupCategory backupCategory = GetCategoryByOldID(Integer.valueOf(OldID));
        // A category whose tree line was skipped has no info to add either.
        if (backupCategory == null) return;
        AddOrUpdateCategoryInfo(backupCategory, db, vals);


    }

    private void ProcessExpensesLine(String newLine, SQLiteDatabase db) {
        try {
            String[] vals = newLine.split(";", -1);

            // The try around the whole line means a bad expense line is logged and skipped, while
            // a bad template or budget line fails the entire restore.
            if (GuidIsInvalid(vals[0])) return;
            // Field 4 is unescaped only after the split on ";", so an escaped semicolon inside it
            // does not break the line into extra fields.
            vals[4] = UnescapeField(vals[4]);
            BackupCategory backupCategory = GetCategoryByOldID(Integer.valueOf(vals[1]));
            AddOrUpdateExpenses(backupCategory, db, vals);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

    }

    private void ProcessTemplatesLine(String newLine, SQLiteDatabase db) {
        String[] vals = newLine.split(";", -1);
        if (GuidIsInvalid(vals[0])) return;
        // In template lines, field 3 is the one that gets unescaped.
        vals[3] = UnescapeField(vals[3]);
        BackupCategory backupCategory = GetCategoryByOldID(Integer.valueOf(vals[1]));
        AddOrUpdateTemplates(backupCategory, db, vals);


    }

    private void ProcessBudgetsLine(String newLine, SQLiteDatabase db) {
        String[] vals = newLine.split(";", -1);
        if (GuidIsInvalid(vals[0])) return;
        // Budget lines need no unescaping; only the category and account ids are remapped.
        BackupCategory backupCategory = GetCategoryByOldID(Integer.valueOf(vals[1]));
        AddOrUpdateBudgets(backupCategory, db, vals);


    }

    private void ProcessHashTagsLine(String newLine, SQLiteDatabase db) {
        String[] vals = newLine.split(";", -1);
        if (GuidIsInvalid(vals[0])) return;

        // Hashtag lines have no category; only the account id in field 3 is remapped, inside
        // AddOrUpdateHashTags.
        AddOrUpdateHashTags(db, vals);


    }

    private void ProcessExpenseImagesLine(String newLine, SQLiteDatabase db) {
        String[] vals = newLine.split(";", -1);
        if (GuidIsInvalid(vals[0])) return;

        // Image lines are inserted exactly as read, with no ids remapped.
        AddOrUpdateExpenseImages(db, vals);


    }

    private void ProcessCategoryTreeLine(String newLine, SQLiteDatabase db) {

        String[] vals = newLine.split(";", -1);
        String OldID = vals[0];
        String CurrentGuid = vals[1];
        CategoryTree tree = new CategoryTree();
        tree.Guid = CurrentGuid;
        tree.ParentGuid = vals[2];
        // The tree record is kept before the guid check, so lines with an invalid guid still reach
        // PopulateCategoryTreeParentId.
        backuptrees.add(tree);
        BackupCategory item = new BackupCategory();
        item.Guid = CurrentGuid;
        // The old id is parsed before the guid check, so a non-numeric first value throws even on
        // a line that would be skipped.
        item.OldId = Integer.valueOf(OldID);
        // A skipped category never enters backupcategories, so its info line is later ignored and
        // its expenses get category "0".
        if (GuidIsInvalid(CurrentGuid)) return;
        AddOrUpdateCategoryTree(item, db, vals);

    }

    private void ProcessAccountLine(String newLine, SQLiteDatabase db) {
        String[] vals = newLine.split(";", -1);
        String OldID = vals[0];
        String CurrentGuid = vals[1];
        BackupAccount item = new BackupAccount();
        item.Guid = CurrentGuid;
        item.OldId = Integer.valueOf(OldID);
        // A skipped account is never mapped, so rows that refer to it get account id -1.
        if (GuidIsInvalid(CurrentGuid)) return;
        AddOrUpdateAccount(item, db, vals);

    }

    /**
     * Inserts only when no template has this guid; an existing template is left unchanged. Field 1
     * becomes the new category id, or "0" when the category is unknown, and field 5 the new
     * account id; for example old category 7 mapped to 12 gives "12".
     */
    private void AddOrUpdateTemplates(BackupCategory backupCategory, SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from templates where guid='" + vals[0] + "'", db);
        if (count.equals("0")) {
            StringBuilder sb = new StringBuilder();
            if (backupCategory != null) vals[1] = Integer.toString(backupCategory.NewId);
            else vals[1] = "0";
            vals[5] = Integer.toString(GetAccountNewIDByOldId(Integer.valueOf(vals[5])));
            // Quotes every value, numbers included, and joins them with commas; for example g, 12,
            // x gives 'g','12','x'.
            for (int i = 0; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }
            DataBaseFunctions.ExecuteCommand("insert into templates (" + TemplatesHeader + ") values (" + sb + ")", db);
            result.TemplatesAdded++;
        }

    }

    /**
     * Same flow as templates, with the account id in field 4.
     */
    private void AddOrUpdateBudgets(BackupCategory backupCategory, SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from budgets where guid='" + vals[0] + "'", db);
        if (count.equals("0")) {
            StringBuilder sb = new StringBuilder();
            if (backupCategory != null) vals[1] = Integer.toString(backupCategory.NewId);
            else vals[1] = "0";

            vals[4] = Integer.toString(GetAccountNewIDByOldId(Integer.valueOf(vals[4])));
            for (int i = 0; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }
            DataBaseFunctions.ExecuteCommand("insert into budgets (" + BudgetsHeader + ") values (" + sb + ")", db);
            result.BudgetsAdded++;
        }

    }

    /**
     * Inserts the image row only if its guid is new; no ids are changed.
     */
    private void AddOrUpdateExpenseImages(SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from expense_images where guid='" + vals[0] + "'", db);
        if (count.equals("0")) {
            StringBuilder sb = new StringBuilder();


            for (int i = 0; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }
            DataBaseFunctions.ExecuteCommand("insert into expense_images (" + ExpenseImagesHeader + ") values (" + sb + ")", db);
            result.ExpenseImagesAdded++;
        }

    }

    /**
     * The account id sits in field 3 of a hashtag line and is mapped before the insert.
     */
    private void AddOrUpdateHashTags(SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from HASHTAGLIST where guid='" + vals[0] + "'", db);
        if (count.equals("0")) {
            StringBuilder sb = new StringBuilder();

            vals[3] = Integer.toString(GetAccountNewIDByOldId(Integer.valueOf(vals[3])));
            for (int i = 0; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }
            DataBaseFunctions.ExecuteCommand("insert into HASHTAGLIST (" + HashTagsHeader + ") values (" + sb + ")", db);
            result.HashTagsAdded++;
        }

    }


    /**
     * Same flow as templates, with the account id in field 6.
     */
    private void AddOrUpdateExpenses(BackupCategory backupCategory, SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from expenses where guid='" + vals[0] + "'", db);
        if (count.equals("0")) {
            StringBuilder sb = new StringBuilder();
            if (backupCategory != null) vals[1] = Integer.toString(backupCategory.NewId);
            else vals[1] = "0";
            vals[6] = Integer.toString(GetAccountNewIDByOldId(Integer.valueOf(vals[6])));
            for (int i = 0; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }
            DataBaseFunctions.ExecuteCommand("insert into expenses (" + ExpensesHeader + ") values (" + sb + ")", db);
            result.ExpensesAdded++;
        }


    }

    /**
     * Existence is checked by the category's guid, because info lines have no guid column; the
     * guid is appended as an extra column in the insert.
     */
    private void AddOrUpdateCategoryInfo(BackupCategory backupCategory, SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from category_info where guid='" + backupCategory.Guid + "'", db);
        if (count.equals("0")) {
            StringBuilder sb = new StringBuilder();
            vals[0] = Integer.toString(backupCategory.NewId);
            for (int i = 0; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }

            DataBaseFunctions.ExecuteCommand("insert into category_info (" + CategoryInfoHeader + ",guid) values (" + sb + ",'" + backupCategory.Guid + "')", db);
            result.CategoryInfoAdded++;
        }


    }

    /**
     * Pairs an account's id in the backup with its id in this database; NewId is set only after a
     * lookup or insert.
     */
    public class BackupAccount {
        public int NewId;
        public String Guid;
        public int OldId;

    }

    public class BackupCategory {
        public int NewId;
        public String Guid;
        public int OldId;

    }

    /**
     * ParentGuid holds the raw third value of a tree line, which may be the text "null".
     */
    public class CategoryTree {
        public String Guid;
        public String ParentGuid;

    }

    /**
     * Returns -1 when the old id is not mapped, for example when the account line was skipped;
     * callers store that -1 as the account id.
     */
    private int GetAccountNewIDByOldId(int oldid) {

        for (int i = 0; i < backupAccounts.size(); i++) {
            if (backupAccounts.get(i).OldId == oldid) {
                return backupAccounts.get(i).NewId;
            }
        }

        return -1;

    }

    /**
     * Linear search by guid that returns the first match, or null.
     */
    private BackupCategory GetCategoryByGuid(String guid) {

        for (int i = 0; i < backupcategories.size(); i++) {
            if (backupcategories.get(i).Guid.equals(guid)) {
                return backupcategories.get(i);
            }
        }

        return null;

    }

    /**
     * Returns the first category with this backup id, or null; callers then use "0" as the
     * category id.
     */
    private BackupCategory GetCategoryByOldID(int oldid) {

        for (int i = 0; i < backupcategories.size(); i++) {
            if (backupcategories.get(i).OldId == oldid) {
                return backupcategories.get(i);
            }
        }

        return null;

    }

    /**
     * An account that already exists is only mapped; a new one is inserted without the backup's
     * id. The loop starts at value 1, and substring(3) drops the first three characters of the
     * header, for example "id,guid,name" becomes "guid,name". The new id is then read back by
     * guid.
     */
    private void AddOrUpdateAccount(BackupAccount item, SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from accounts where guid='" + item.Guid + "'", db);
        if (!count.equals("0")) {
            item.NewId = Integer.valueOf(DataBaseFunctions.ExecuteSelect("select id from accounts where guid='" + item.Guid + "'", db));
            backupAccounts.add(item);

        } else {

            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }

            DataBaseFunctions.ExecuteCommand("insert into accounts (" + AccountHeader.substring(3) + ") values (" + sb + ")", db);
            item.NewId = Integer.valueOf(DataBaseFunctions.ExecuteSelect("select id from accounts where guid='" + item.Guid + "'", db));
            backupAccounts.add(item);
            result.AccountAdded++;
        }

    }

    /**
     * An existing category is only mapped. A new one gets the parent placeholder -9 in field 2 and
     * the mapped account id in field 3, and its own id is chosen as max(id)+1; for example, with a
     * highest id of 40, backup category 5 is inserted as 41 and mapped to 41.
     */
    private void AddOrUpdateCategoryTree(BackupCategory item, SQLiteDatabase db, String[] vals) {

        String count = DataBaseFunctions.ExecuteSelect("select count(1) from category_tree where guid='" + item.Guid + "'", db);
        if (!count.equals("0")) {
            item.NewId = Integer.valueOf(DataBaseFunctions.ExecuteSelect("select id from category_tree where guid='" + item.Guid + "'", db));
            backupcategories.add(item);

        } else {

            StringBuilder sb = new StringBuilder();
            vals[2] = "-9";
            vals[3] = Integer.toString(GetAccountNewIDByOldId(Integer.valueOf(vals[3])));
            for (int i = 1; i < vals.length; i++) {
                sb.append("'");
                sb.append(vals[i]);
                sb.append("'");
                if (i < vals.length - 1) sb.append(",");
            }
            // The new id is read without the db handle that the insert below uses.
            String finalId = DataBaseFunctions.ExecuteSelect("select max(id)+1 from category_tree");
            DataBaseFunctions.ExecuteCommand("insert into category_tree (" + CategoryTreeHeader + ") values ('" + finalId + "'," + sb + ")", db);
            item.NewId = Integer.valueOf(finalId);

            backupcategories.add(item);
            result.CategoryTreeAdded++;
        }

    }

    /**
     * Every tree line in file order, including ones skipped for an invalid guid, kept for
     * PopulateCategoryTreeParentId.
     */
    ArrayList<CategoryTree> backuptrees = new ArrayList<CategoryTree>();

    // Turns back Backuper.EscapeField; %25 goes last, so a "%" it gives starts no other escape.
    private static String UnescapeField(String value) {
        // For example "a%3Bb" gives "a;b", while "%253B" gives the literal text "%3B".
        return value.replace("%0A", "\n").replace("%0D", "\r").replace("%3B", ";").replace("%25", "%");
    }

    // Returns true when the guid is missing or does not look like a guid, so callers skip the line.
    private boolean GuidIsInvalid(String guid) {
        if (guid == null || guid.equals("")) return true;
        int len = guid.length();
        // Accepts 35 to 37 characters with at least one dash, so a standard 36-character UUID
        // passes and "abc" fails.
        if (len >= 35 && len <= 37 && guid.contains("-")) return false;
        return true;
    }


}
