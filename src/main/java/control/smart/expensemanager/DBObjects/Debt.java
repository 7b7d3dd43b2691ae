/*
 * Debts for an account, stored in DEBT_LIST. SetDebt decides between insert and update by checking
 * whether the object already has a Guid, and update and delete both find the row by that Guid.
 * Currency, contact and narrative are passed as bound parameters, while dates and numbers are
 * concatenated into the SQL. GetDebtList reads every debt of MainActivity.SelectedAccount and maps
 * each row by column position.
 */
package control.smart.expensemanager.DBObjects;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Debt {
    public int ID;
    public int Account_Id;
    public Date Create_Date;
    public Date Due_Date;
    public int Type;
    public int MyDebt;
    public String Currency;
    public double Amount;
    public String Contact;
    public String Narrative;
    public int Status;
    public String Guid;


    /**
     * A missing due date defaults to the current time, and that value is also stored back on the
     * caller's object. The new guid is not copied to debt.Guid, so calling SetDebt again with the
     * same object inserts a second row.
     */
    public static void AddDebt(Debt debt) {
        if(debt.Due_Date==null)
            debt.Due_Date=new Date();

        DataBaseFunctions.ExecuteCommand("insert into DEBT_LIST (create_date,due_date,type,my_debt,currency,amount,contact" +
                ",narrative,account_id,status,guid)" +
                " values " +
                "('" + DataBaseFunctions.JavaDateToSQLDate(debt.Create_Date) + "','"
                + DataBaseFunctions.JavaDateToSQLDate(debt.Due_Date) + "','"
                + debt.Type + "','"
                + debt.MyDebt + "',"
                + "?,'"
                + debt.Amount + "',"
                + "?,"
                + "?,'"
                + debt.Account_Id + "','"
                + debt.Status + "','"
                + UUID.randomUUID().toString() + "')", debt.Currency, debt.Contact, debt.Narrative);

        MainActivity.LogFirebaseEventSimple("AddDebt");
    }

    /**
     * Rewrites every column except status and guid, so this method never changes a debt's status.
     */
    public static void UpdateDebt(Debt debt) {
        DataBaseFunctions.ExecuteCommand("update DEBT_LIST set create_date='" + DataBaseFunctions.JavaDateToSQLDate(debt.Create_Date) + "',"
                + "due_date='" + DataBaseFunctions.JavaDateToSQLDate(debt.Due_Date) + "',"
                + "type='" + debt.Type + "',"
                + "my_debt='" + debt.MyDebt + "',"
                + "currency=?,"
                + "amount='" + debt.Amount + "',"
                + "contact=?,"
                + "narrative=?,"
                + "account_id='" + debt.Account_Id + "'"
                + " where guid='" + debt.Guid + "' ", debt.Currency, debt.Contact, debt.Narrative);

        MainActivity.LogFirebaseEventSimple("UpdateDebt");
    }

    public static void DeleteDebt(Debt debt) {

        DataBaseFunctions.ExecuteCommand("delete from DEBT_LIST where guid='" + debt.Guid + "'");

        MainActivity.LogFirebaseEventSimple("DeleteDebt");
    }

    public static void SetDebt(Debt debt){

        if(Exists(debt))
            UpdateDebt(debt);
        else
            AddDebt(debt);
    }

    /**
     * Only checks that a Guid is present. It does not query the table.
     */
    private static boolean Exists(Debt debt) {

        if(debt.Guid!=null)
            return  true;
        else
            return false;
    }


    /**
     * Returns debts of every status for the account, earliest due date first.
     */
    public static ArrayList<Debt> GetDebtList() {

        ArrayList<Debt> debtList = new ArrayList<>();

        String query = "select * from DEBT_LIST where " +
                " account_id='" + MainActivity.SelectedAccount.ID + "' " +
                "   order by due_date ";

        String[][] data = DataBaseFunctions.gettable(query);

        for (int i = 0; i < data.length; i++) {
            debtList.add(GetDebtFromRow(data[i]));
        }

        return debtList;
    }

    /**
     * Columns 0 to 11 must follow the table order. Integer.valueOf and Double.valueOf throw on
     * null or non-numeric values.
     */
    private static Debt GetDebtFromRow(String[] row) {
        Debt debt = new Debt();
        debt.ID = Integer.valueOf(row[0]);
        debt.Create_Date = DataBaseFunctions.SQLDateToJavaDate(row[1]);
        debt.Due_Date = DataBaseFunctions.SQLDateToJavaDate(row[2]);
        debt.Type = Integer.valueOf(row[3]);
        debt.MyDebt = Integer.valueOf(row[4]);
        debt.Currency = row[5];
        debt.Amount = Double.valueOf(row[6]);
        debt.Contact = row[7];
        debt.Narrative = row[8];
        debt.Account_Id = Integer.valueOf(row[9]);
        debt.Status = Integer.valueOf(row[10]);
        debt.Guid = row[11];

        return debt;
    }


}
