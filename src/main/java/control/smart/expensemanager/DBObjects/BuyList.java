/*
 * Shopping-list items for the selected account, stored in BUYLIST with status 0 for active and 1
 * for completed. Items are added with a fresh guid, and each later change or delete finds its row
 * by that guid. The read methods use "select *" and map columns by position in GetBuyListFromRow,
 * so they depend on the table's column order. The narrative is passed as a bound parameter, while
 * the other values are concatenated into the SQL.
 */
package control.smart.expensemanager.DBObjects;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BuyList {
    private static final String TAG = "BuyList";
    public int ID;
    /**
     * Higher values sort first in GetAllActiveBuyList.
     */
    int priority;
    public Double Amount=0d;
    public String Narrative="";
    public Date CreateDate;
    public Date CompleteDate;
    /**
     * The methods below write 0 or 1 here, but GetBuyListFromRow never fills this field back.
     */
    int status;
    public String guid;


    /**
     * The insert sets only the creation date, narrative, account, priority and guid. The row id is
     * assigned by the database and is not written back to buyList.
     */
    public static void AddBuyList(BuyList buyList) {

        DataBaseFunctions.ExecuteCommand("insert into BUYLIST (create_date,narrative,account_id,priority,guid)" +
                " values " +
                "('" + DataBaseFunctions.JavaDateToSQLDate(buyList.CreateDate) + "',?,'" + MainActivity.SelectedAccount.ID + "','" + buyList.priority +"','"+UUID.randomUUID().toString() + "')", buyList.Narrative);

        MainActivity.LogFirebaseEventSimple("AddBuyList");
    }

    public static void DeleteBuyList(BuyList buyList) {

        DataBaseFunctions.ExecuteCommand("delete from BUYLIST where guid='" + buyList.guid+"'");

        MainActivity.LogFirebaseEventSimple("DeleteBuyList");
    }

    /**
     * Uses buyList.CompleteDate, so the caller must set it before calling.
     */
    public static void CompleteBuyList(BuyList buyList) {

        DataBaseFunctions.ExecuteCommand("update BUYLIST set complete_date='" + DataBaseFunctions.JavaDateToSQLDate(buyList.CompleteDate) + "',status=1 where guid='" + buyList.guid+"'");
        MainActivity.LogFirebaseEventSimple("CompleteBuyList");
    }
    /**
     * Resets the status only, and any earlier complete_date stays in the row.
     */
    public static void UnCompleteBuyList(BuyList buyList) {

        DataBaseFunctions.ExecuteCommand("update BUYLIST set status=0 where guid='" + buyList.guid+"'");
        MainActivity.LogFirebaseEventSimple("UnCompleteBuyList");
    }

    /**
     * Unlike the other writers, this one logs no analytics event.
     */
    public static void AddPriceBuyList(BuyList buyList) {

        DataBaseFunctions.ExecuteCommand("update BUYLIST set amount='" + buyList.Amount + "' where guid='" + buyList.guid+"'");
    }


    /**
     * Sorted by highest priority first, then by oldest creation date among equal priorities.
     */
    public static ArrayList<BuyList>  GetAllActiveBuyList() {

        ArrayList<BuyList> buyList = new ArrayList<>();

        String query = "select * from BUYLIST where " +
                " account_id='"+ MainActivity.SelectedAccount.ID +"' and " +
                " status=0 order by priority desc,create_date";

        String[][] data=DataBaseFunctions.gettable(query);

        for (int i=0;i<data.length;i++){
            buyList.add(GetBuyListFromRow(data[i]));
        }

        return buyList;
    }

    /**
     * Returns at most n items, the most recently completed first.
     */
    public static ArrayList<BuyList>  GetLastNCompletedBuyList(int n) {

        ArrayList<BuyList> buyList = new ArrayList<>();

        String query = "select * from BUYLIST where  account_id='"+ MainActivity.SelectedAccount.ID +"'" +
                " and  status=1  order by complete_date desc limit "+n;

        String[][] data=DataBaseFunctions.gettable(query);

        for (int i=0;i<data.length;i++){
            buyList.add(GetBuyListFromRow(data[i]));
        }

        return buyList;
    }
    /**
     * Fills only the id (column 0), amount (3), narrative (4) and guid (8). Dates, priority and
     * status stay at their defaults.
     */
    private static BuyList GetBuyListFromRow(String[] row) {
        BuyList buyList=new BuyList();
        buyList.ID=Integer.valueOf(row[0]);
        try {
            if (row[3] == null||row[3].isEmpty())
                buyList.Amount = 0d;
            else
                buyList.Amount = Double.valueOf(row[3]);
        }catch (Exception ex){
            Log.e(TAG, "GetBuyListFromRow: "+ex.getMessage() );
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        buyList.Narrative=row[4];
        buyList.guid=row[8];

        return buyList;
    }

    public static void Reset() {
        DataBaseFunctions.ExecuteCommand("delete from BUYLIST where account_id='"+MainActivity.SelectedAccount.ID+"' ");
        MainActivity.LogFirebaseEventSimple("ResetBuyList");
    }

    /**
     * Removes only completed items, while ResetActives removes every other status. Both log the
     * same event name as Reset.
     */
    public static void ResetComlpeted(){
        DataBaseFunctions.ExecuteCommand("delete from BUYLIST where account_id='"+MainActivity.SelectedAccount.ID+"' and status=1 ");
        MainActivity.LogFirebaseEventSimple("ResetBuyList");
    }
    public static void ResetActives(){
        DataBaseFunctions.ExecuteCommand("delete from BUYLIST where account_id='"+MainActivity.SelectedAccount.ID+"' and status<>1 ");
        MainActivity.LogFirebaseEventSimple("ResetBuyList");
    }

}
