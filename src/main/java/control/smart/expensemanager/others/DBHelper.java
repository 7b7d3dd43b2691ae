/*
 * Opens the app's SQLite database, building the schema from an asset script when the database is
 * first created and running one asset script per version step on upgrade. Each script is split on
 * ';' and each piece runs separately. A failing statement is recorded and skipped, so the rest of
 * the script still runs and the stored version still advances.
 */
package control.smart.expensemanager.others;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.HelperFunctions;

import java.io.FileNotFoundException;
import java.io.IOException;

    public class DBHelper extends SQLiteOpenHelper {
        Context context;

        public DBHelper(Context context) {
            super(context, "mydatabase", null, 38);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            CreateAllTables(db);

        }

        private void CreateAllTables(SQLiteDatabase db) {
            String sql="";
            try {
                // If the asset cannot be read, the error is recorded and sql stays empty, so no
                // table is created.
                sql = new HelperFunctions().ReadFileFromAsset(context,"sqlcreate.txt");
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e );
            }
            // A ';' inside a string literal or trigger body also splits the statement at this
            // point.
            String[] commands = sql.split(";");
            for (String command:commands)
            {
                try {
                    db.execSQL(command);
                }
                catch (Exception ex)
                {
                            FirebaseCrashlytics.getInstance().recordException(ex );
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 36 to 38 this runs upd_ver_37.txt and then upd_ver_38.txt, so scripts
            // apply in version order.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                try {
                    String sql = new HelperFunctions().ReadFileFromAsset(context,"sqlupdates/upd_ver_"+i+".txt");
                    if(sql.trim().equals(""))
                        continue;
                    String[] commands = sql.split(";");
                    for (String cmd:commands){
                        try {
                            db.execSQL(cmd);
                        }
                        catch (Exception ex)
                        {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }

                } catch (FileNotFoundException e) {
                    // versions without an update script are skipped
                }
                catch (Exception ex)
                {
                    FirebaseCrashlytics.getInstance().recordException(ex );
                }
            }

        }


    }
