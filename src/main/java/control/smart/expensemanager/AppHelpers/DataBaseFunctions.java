/*
 * Static helpers over the app's SQLite database: they create ids and timestamp strings, run
 * statements and queries by opening and closing a DBHelper connection per call, and sum income and
 * expense rows for the balance widget. A second set of ExecuteCommand/ExecuteSelect overloads
 * works on a connection the caller already holds and leaves opening and closing to that caller.
 * Every query helper logs the SQL, records failures to Crashlytics and rethrows them.
 * GetWidgetBalanceInfo builds on the single-value ExecuteSelect, turning its "" for NULL or no
 * rows into "0" before doing arithmetic.
 */
package control.smart.expensemanager.AppHelpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Enums.BalanceType;
import control.smart.expensemanager.others.DBHelper;
import control.smart.expensemanager.others.MyApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class DataBaseFunctions
{
    /**
     * Returns a random version 4 UUID as a 36-character hyphenated string.
     */
    public static String NewGuid()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Formats the current moment in the device's default time zone; Locale.ENGLISH keeps ASCII
     * digits whatever the device language is.
     */
    public static String SysDate()
    {
        String SQL = "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(SQL, Locale.ENGLISH).format(new Date());
    }

    public static String JavaDateToSQLDate(Date date) {
        String SQL = "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(SQL, Locale.ENGLISH).format(date);
    }

    /**
     * Only the leading "yyyy-MM-dd" part is read, and DateFormat.parse ignores trailing text, so a
     * full "yyyy-MM-dd HH:mm:ss" value parses to midnight of that day. Returns null instead of
     * throwing when the text does not start with a date.
     */
    public static Date SQLDateToJavaDate(String str) {
        String SQL = "yyyy-MM-dd";
        SimpleDateFormat sqldateformat = new SimpleDateFormat(SQL, Locale.ENGLISH);
        try {
            return sqldateformat.parse(str);
        } catch (ParseException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
            return null;
        }
    }

    /**
     * Opens a writable connection, runs one statement and closes it. execSQL returns no rows, so
     * this is for statements without results. The bind arguments, if any, fill the statement's ?
     * placeholders in order. Failures are logged and recorded, then rethrown, so the caller still
     * sees them.
     */
    public static void ExecuteCommand(String sql, Object... bindArgs) {
        Log.d(MainActivity.TAG, "ExecuteCommand: " + sql);
        try {
            // Checked up front so that a missing application context fails with a clear message
            // rather than inside DBHelper.
            if (MyApp.getContext() == null)
                throw new IllegalArgumentException("Context can not be null");
            DBHelper helper = new DBHelper(MyApp.getContext());
            SQLiteDatabase myDB = helper.getWritableDatabase();
            try {
                myDB.execSQL(sql, bindArgs);
            } finally {
                // Closed in finally so that a failing statement does not leave the connection
                // open.
                myDB.close();
            }
        } catch (Exception e) {
            Log.d("myDB", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            // Precise rethrow: the try body throws only unchecked exceptions, so the method needs
            // no throws clause and callers still get the original exception.
            throw e;
        }
    }

    /**
     * Runs the statement on a connection the caller opened and leaves it open; the caller owns
     * closing it. There are no bind arguments, so values must already be escaped into the SQL (see
     * HelperFunctions.GetDBSttring).
     */
    public static void ExecuteCommand(String sql, SQLiteDatabase myDB) {
        Log.d(MainActivity.TAG, "ExecuteCommand: " + sql);
        try {
            myDB.execSQL(sql);
        } catch (Exception e) {
            Log.d("myDB", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    /**
     * Returns the first column of the last row, so it is meant for single-value queries such as
     * sum() or count(). With no rows, moveToFirst fails and isAfterLast is already true, so the
     * loop is skipped and "" is returned. The caller's connection stays open.
     */
    public static String ExecuteSelect(String sql, SQLiteDatabase myDB) {
        Log.d(MainActivity.TAG, "ExecuteSelect: " + sql);
        try {
            Cursor cursor = myDB.rawQuery(sql, null);
            String result = "";
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result = cursor.getString(0);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
            // A SQL NULL, such as sum() over zero rows, also comes back as "".
            return result == null ? "" : result;
        } catch (Exception e) {
            Log.d("myDB", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    /**
     * Same single-value rule as the overload above, but it opens its own readable connection and
     * closes it before returning.
     */
    public static String ExecuteSelect(String sql) {
        Log.d(MainActivity.TAG, "ExecuteSelect: " + sql);
        try {
            if (MyApp.getContext() == null)
                throw new IllegalArgumentException("Context can not be null");
            DBHelper helper = new DBHelper(MyApp.getContext());
            SQLiteDatabase myDB = helper.getReadableDatabase();
            String result = "";
            try {
                Cursor cursor = myDB.rawQuery(sql, null);
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        result = cursor.getString(0);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                myDB.close();
            }
            return result == null ? "" : result;
        } catch (Exception e) {
            Log.d("myDB", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    /**
     * Copies the whole result into a rows-by-columns array of strings. SQL NULLs stay null in the
     * array. No rows gives a zero-length outer array.
     */
    public static String[][] gettable(String sql) {
        Log.d(MainActivity.TAG, "gettable: " + sql);
        try {
            if (MyApp.getContext() == null)
                throw new IllegalArgumentException("Context can not be null");
            DBHelper helper = new DBHelper(MyApp.getContext());
            SQLiteDatabase myDB = helper.getReadableDatabase();
            try {
                Cursor cursor = myDB.rawQuery(sql, null);
                try {
                    int rowCount = cursor.getCount();
                    int colCount = cursor.getColumnCount();
                    // Sized from getCount, which for a SQLite cursor runs the query to the end, so
                    // row r never exceeds the array bounds.
                    String[][] result = new String[rowCount][colCount];
                    cursor.moveToFirst();
                    int r = 0;
                    while (!cursor.isAfterLast()) {
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            result[r][i] = cursor.getString(i);
                        }
                        r++;
                        cursor.moveToNext();
                    }
                    return result;
                } finally {
                    cursor.close();
                }
            } finally {
                myDB.close();
            }
        } catch (Exception e) {
            Log.d("myDB", e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    /**
     * Sums counted income (type 'P') and expense (type 'N') rows for one account, skipping rows
     * with ignoreinbalance other than 'N'. Only one period is filled. A custom date range takes
     * precedence over MainActivity.balanceType, and the BalanceInfo of the other periods keeps its
     * "" values. Any failure, including an exception rethrown by ExecuteSelect, is recorded and
     * returned as null.
     */
    public WidgetBalanceInfo GetWidgetBalanceInfo(int account_id) {
        try {
            WidgetBalanceInfo result = new WidgetBalanceInfo();
            if (AppSettings.GetIsCustomDate()) {
                // The range setting keys are built from the selected account's ID, while the sums
                // below filter on the account_id parameter.
                String customstartdatestring = JavaDateToSQLDate(AppSettings.GetDateSetting("CustomStartDate" + MainActivity.SelectedAccount.ID));
                String customenddatestring = JavaDateToSQLDate(AppSettings.GetDateSetting("CustomEndDate" + MainActivity.SelectedAccount.ID));
                String queryExt = "";
                // DATE() reduces the start to "yyyy-MM-dd", so a row at any time on the start day
                // compares greater or equal and is counted.
                queryExt += " and payment_date >= DATE('" + customstartdatestring + "')";
                // Only the date part of payment_date is compared with the end date, so rows at any
                // time on the end day are included.
                queryExt += " and substr(payment_date,1,10) <= DATE('" + customenddatestring + "')";
                result.custom.Income = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e where e.account_id='" +
                        account_id + "' " + queryExt + " and e.type='P' and e.ignoreinbalance='N' ");
                result.custom.Expense = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e where e.account_id='" +
                        account_id + "' " + queryExt + " and e.type='N' and e.ignoreinbalance='N'");
                // A NULL sum arrives as "" from ExecuteSelect and has to become "0" before
                // Double.valueOf can parse it.
                if (result.custom.Income.equals(""))
                    result.custom.Income = "0";
                if (result.custom.Expense.equals(""))
                    result.custom.Expense = "0";
                // Rounds the difference to cents. For example, 150.10 - 40.05 gives about 110.05;
                // times 100 rounds to 11005, and dividing by 100.0 gives "110.05".
                long calculatedamount = Math.round((Double.valueOf(result.custom.Income) - Double.valueOf(result.custom.Expense)) * 100);
                result.custom.Balance = Double.toString(calculatedamount / 100.0);
            } else if (MainActivity.balanceType == BalanceType.Yearly) {
                // SQLite's 'now' is UTC, so near midnight on the turn of a year the current year
                // can differ from the device's local year.
                result.yearly.Income = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e where e.account_id='" +
                        account_id + "' and strftime('%Y',payment_date)=strftime('%Y','now') and e.type='P' and e.ignoreinbalance='N' ");
                result.yearly.Expense = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e where e.account_id='" +
                        account_id + "' and  strftime('%Y',payment_date)=strftime('%Y','now') and e.type='N' and e.ignoreinbalance='N'");
                if (result.yearly.Income.equals(""))
                    result.yearly.Income = "0";
                if (result.yearly.Expense.equals(""))
                    result.yearly.Expense = "0";
                long calculatedamount = Math.round((Double.valueOf(result.yearly.Income) - Double.valueOf(result.yearly.Expense)) * 100);
                result.yearly.Balance = Double.toString(calculatedamount / 100.0);
            } else if (MainActivity.balanceType == BalanceType.Monthly) {
                // Comparing "%m-%Y" matches month and year together, so the same month of an
                // earlier year is not counted.
                result.monthly.Income = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e where e.account_id='" +
                        account_id + "' and  strftime('%m-%Y',payment_date)=strftime('%m-%Y','now') and e.type='P' and e.ignoreinbalance='N' ");
                result.monthly.Expense = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e where e.account_id='" +
                        account_id + "' and  strftime('%m-%Y',payment_date)=strftime('%m-%Y','now') and e.type='N' and e.ignoreinbalance='N' ");
                if (result.monthly.Income.equals(""))
                    result.monthly.Income = "0";
                if (result.monthly.Expense.equals(""))
                    result.monthly.Expense = "0";
                long calculatedamount = Math.round((Double.valueOf(result.monthly.Income) - Double.valueOf(result.monthly.Expense)) * 100);
                result.monthly.Balance = Double.toString(calculatedamount / 100.0);
            } else if (MainActivity.balanceType == BalanceType.Daily) {
                // Day, month and year must all equal today's (UTC) date. Expense is queried before
                // income here, but both are filled before the balance is computed.
                result.daily.Expense = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e  where e.account_id='" +
                        account_id + "' and  strftime('%d-%m-%Y',payment_date)=strftime('%d-%m-%Y','now') and e.type='N' and e.ignoreinbalance='N' ");
                result.daily.Income = DataBaseFunctions.ExecuteSelect("select sum(amount)  from expenses e  where e.account_id='" +
                        account_id + "' and  strftime('%d-%m-%Y',payment_date)=strftime('%d-%m-%Y','now') and e.type='P' and e.ignoreinbalance='N' ");
                if (result.daily.Income.equals(""))
                    result.daily.Income = "0";
                if (result.daily.Expense.equals(""))
                    result.daily.Expense = "0";
                long calculatedamount = Math.round((Double.valueOf(result.daily.Income) - Double.valueOf(result.daily.Expense)) * 100);
                result.daily.Balance = Double.toString(calculatedamount / 100.0);
            }
            return result;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * An inner (non-static) class, so instances need an enclosing DataBaseFunctions, as
     * GetWidgetBalanceInfo provides. Each period starts with its own empty BalanceInfo.
     */
    public class WidgetBalanceInfo {
        public BalanceInfo daily = new BalanceInfo();
        public BalanceInfo monthly = new BalanceInfo();
        public BalanceInfo yearly = new BalanceInfo();
        public BalanceInfo custom = new BalanceInfo();
    }

    /**
     * Amounts are kept as strings. "" means not computed, and after GetWidgetBalanceInfo a filled
     * period holds numeric text.
     */
    public class BalanceInfo {
        public String Income = "";
        public String Expense = "";
        public String Balance = "";
    }
}
