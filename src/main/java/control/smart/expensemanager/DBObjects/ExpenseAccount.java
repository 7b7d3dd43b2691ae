/*
 * Manages the accounts table: creating, editing, listing, loading and removing accounts, each
 * through an SQL string run by DataBaseFunctions. Loaded accounts get an icon drawable read from
 * the caticons asset folder and recolored. Removal clears every account-scoped table before
 * deleting the account row itself.
 */
package control.smart.expensemanager.DBObjects;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.MyApp;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class ExpenseAccount {
    public int    ID=-1;
    public String Name;
    public String Description;
    public String IconPath="";
    public String Currency;
    public Drawable Icon;

    /**
     * True when the accounts table has at least one row, judged by the count not coming back as
     * the text '0'.
     */
    public static boolean ExistsAnyAccount() {
        String qry="select count(1) from accounts";
        return !DataBaseFunctions.ExecuteSelect(qry).equals("0");
    }

    /**
     * Each new account gets a random UUID guid and a create_date of the current local time; the id
     * is assigned by the database.
     */
    public static void CreateAccount(ExpenseAccount accnt) {
        String insQry="insert into accounts (name,description,currency,icon_path,guid,create_date) values ('"+accnt.Name.replace("'","''")+"','"+escapeSql(accnt.Description)+"','"+escapeSql(accnt.Currency)+"','"+escapeSql(accnt.IconPath)+"','"+ UUID.randomUUID().toString()+"',(datetime('now','localtime')))";
        DataBaseFunctions.ExecuteCommand(insQry);
    }

    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps every account row in the order the query returns them and decodes its icon; a missing
     * icon file is logged and caught inside GetDrawableByIconPath.
     */
    public static ArrayList<ExpenseAccount> LoadAccounts() {
        String qry="select id,name,description,currency,icon_path from accounts";
        String[][] temp = DataBaseFunctions.gettable(qry);
        ArrayList<ExpenseAccount> accounts=new ArrayList<>();
        for(String[] item : temp) {
            ExpenseAccount accnt=new ExpenseAccount();
            accnt.ID=Integer.valueOf(item[0]);
            accnt.Name=item[1];
            accnt.Description=item[2];
            accnt.Currency=item[3];
            accnt.IconPath=item[4];
            accnt.Icon=GetDrawableByIconPath(accnt.IconPath);
            accounts.add(accnt);
        }
        return accounts;
    }

    /**
     * Returns null when no account has this id.
     */
    public static ExpenseAccount LoadAccount(int selectedAccountID) {
        String qry="select id,name,description,currency,icon_path from accounts where id='"+selectedAccountID+"'";
        String[][] temp = DataBaseFunctions.gettable(qry);
        if(temp.length > 0) {
            String [] accntInfo=temp[0];
            ExpenseAccount accnt=new ExpenseAccount();
            accnt.ID=Integer.valueOf(accntInfo[0]);
            accnt.Name=accntInfo[1];
            accnt.Description=accntInfo[2];
            accnt.Currency=accntInfo[3];
            accnt.IconPath=accntInfo[4];
            accnt.Icon=GetDrawableByIconPath(accnt.IconPath);
            return accnt;
        }
        return null;
    }

    /**
     * Opens 'caticons/' plus the path from the app assets, closing the stream by
     * try-with-resources. On failure the error is logged and reported, and the null icon still
     * goes to the recoloring call.
     */
    public static Drawable GetDrawableByIconPath(String path) {
        Drawable icon=null;
        try (InputStream ims = MyApp.getContext().getAssets().open("caticons/" + path)) {
            icon = Drawable.createFromStream(ims, null);
        } catch (Exception ex) {
            Log.e(MainActivity.TAG, "GetDrawableByIconPath: "+ex.getMessage() );
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        HelperFunctions.ChangeDrawableColor(MyApp.getContext(), icon, R.color.colorFlatLightBlack);
        return icon;
    }

    /**
     * Dependent rows go first and the account row last. CATEGORY_INFO is cleared before
     * CATEGORY_TREE because its delete selects ids from the account's CATEGORY_TREE rows, which
     * would otherwise already be gone.
     */
    public static void RemoveAccount(ExpenseAccount account) {
        DataBaseFunctions.ExecuteCommand("delete from SETTINGS where account_id='"+account.ID+"'");
        DataBaseFunctions.ExecuteCommand("delete from EXPENSES where account_id='"+account.ID+"'");
        DataBaseFunctions.ExecuteCommand("delete from SCHEDULES where account_id='"+account.ID+"'");
        DataBaseFunctions.ExecuteCommand("delete from TEMPLATES where account_id='"+account.ID+"'");
        DataBaseFunctions.ExecuteCommand("delete from BUDGETS where account_id='"+account.ID+"'");
        DataBaseFunctions.ExecuteCommand("delete from CATEGORY_INFO where id in (select t.id from CATEGORY_TREE t where account_id='"+account.ID+"')");
        DataBaseFunctions.ExecuteCommand("delete from CATEGORY_TREE where account_id='"+account.ID+"'");
        DataBaseFunctions.ExecuteCommand("delete from accounts where id='"+account.ID+"'");
    }

    /**
     * Only name, currency and icon path change; Description is not written.
     */
    public static void EditAccount(ExpenseAccount selectedAccount) {
        String qry="update accounts set name='"+selectedAccount.Name.replace("'","''")+"' ,currency='"+escapeSql(selectedAccount.Currency)+"'  ,icon_path='"+escapeSql(selectedAccount.IconPath)+"'  where id='"+selectedAccount.ID+"'";
        DataBaseFunctions.ExecuteCommand(qry);
    }

    /**
     * Returns the highest account id in the table.
     */
    public static int GetFirstAccountID() {
        String qry="select max(id) from accounts";
        return Integer.valueOf(DataBaseFunctions.ExecuteSelect(qry));
    }
}
