/*
 * Does the app's periodic background work each time a broadcast arrives. With the alarm action it
 * first asks the balance widget to refresh; then, for any broadcast, it checks in turn for a
 * reminder to add expenses, an automatic backup and due scheduled payments. Each check reads dates
 * and counters from AppSettings and stores new ones after acting, which stops repeated alarms from
 * repeating the work. Each check catches its own exceptions and reports them to Crashlytics, so
 * one failing does not stop the ones after it.
 */
package control.smart.expensemanager.others;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Activities.SplashActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.DBObjects.Schedule;
import control.smart.expensemanager.ProcessShowers.AutoBackupShower;
import control.smart.expensemanager.R;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyService extends BroadcastReceiver {
    /**
     * Action an Intent must carry for onReceive to refresh the widget; the other checks run
     * whatever the action.
     */
    public static final String ACTION_ALARM_RECEIVER ="ACTION_ALARM_RECEIVER";
    public static final String TAG = MyService.class.getSimpleName();

    final String LOG_TAG = "myLogs";

    /**
     * Posts the reminder when the app has not been launched for more than one whole day and no
     * reminder has gone out since that launch. The LastNotify default of Long.MIN_VALUE lies
     * before any launch date. Example: last launch at hour 0 and no reminder yet; at hour 47 the
     * truncated day count is 1 and nothing happens; at hour 48 it is 2, so the reminder is posted
     * and LastNotify set, and later alarms skip until the next launch.
     */
    void NotForgetAddExpenses(Context context)
    {
        try {
            Date lastlaunchdate = AppSettings.GetDateSetting("LastLaunched");
            Date lastnotificationdate = AppSettings.GetDateSetting("LastNotify",new Date(Long.MIN_VALUE));
            Date newdate = new Date();

            int diffInDayslastlaunch = (int) ((newdate.getTime() - lastlaunchdate.getTime()) / (1000 * 60 * 60 * 24));
            int diffInDayslastnotify = (int) ((newdate.getTime() - lastnotificationdate.getTime()) / (1000 * 60 * 60 * 24));

            Log.d(TAG, "NotForgetAddExpenses: diffInDayslastlaunch="+diffInDayslastlaunch);
            Log.d(TAG, "NotForgetAddExpenses: diffInDayslastnotify="+diffInDayslastnotify);
            if (diffInDayslastlaunch > 1)
                if(lastnotificationdate.before(lastlaunchdate))
                    CallNotLaunchNotification(context);
        }
        catch (Exception e){
            Log.d(TAG, "NotForgetAddExpenses: error message="+e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uses id 0, so a new reminder replaces one still shown; tapping it opens SplashActivity. On
     * API level O and later the channel is created first, as notifications there need one, and
     * creating an existing channel again has no effect. Storing LastNotify at the end is what
     * keeps the next alarm from posting again.
     */
    private void CallNotLaunchNotification(Context context) {
        Log.d(TAG, "NotForgetAddExpenses: ");
        AppSettings.ReadSettings();
        String notforgettocreatemessage = AppLanguages.Read("notforgetadd");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context.getApplicationContext(),"notify_001");

        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setSmallIcon(android.R.drawable.ic_input_add);
        mBuilder.setContentTitle(AppLanguages.Read("app_name"));
        mBuilder.setContentText(notforgettocreatemessage);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("YOUR_CHANNEL_ID",AppLanguages.Read("app_name"), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);

            // Adding channel reference to builder
            mBuilder.setChannelId("YOUR_CHANNEL_ID");
        }

        int notificationId = 0;
        mNotificationManager.notify(notificationId, mBuilder.build());
        AppSettings.SetDateSetting("LastNotify",new Date());
    }

    /**
     * Handles only the first due schedule per broadcast: it is notified and then passed to
     * ChangeLastSchedules, and any others wait for later alarms.
     */
    private void AutoPayments(Context context)
    {
        try {
            List<Schedule> SchedulesToBeNotified=Schedule.GetAllSchdulesToBeNotified();

            if(SchedulesToBeNotified.size()>0){
                Schedule schedule=SchedulesToBeNotified.get(0);
                CallScheduleNotification(context,schedule);
                Schedule.ChangeLastSchedules(schedule);
            }

        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Tapping opens SplashActivity with the schedule's template id as an extra, and CLEAR_TOP with
     * SINGLE_TOP reuses a running instance. The title reads "narrative - amount" with the category
     * as text, and auto-cancel removes it once tapped.
     */
    private void CallScheduleNotification(Context context,Schedule scheduletpl)
    {
        Log.d(TAG, "CallScheduleNotification: ");
        AppSettings.ReadSettings();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context.getApplicationContext(),"notify_001");

        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.putExtra("SelectedTemplateIDFromSchedule",scheduletpl.TemplateId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
        mBuilder.setContentTitle(scheduletpl.Narrative+" - "+scheduletpl.Amount);
        mBuilder.setContentText(scheduletpl.CategoryName);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setAutoCancel(true);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("YOUR_CHANNEL_ID",AppLanguages.Read("app_name"), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);

            // Adding channel reference to builder
            mBuilder.setChannelId("YOUR_CHANNEL_ID");
        }

        // Each schedule notification takes a new id, so several stack instead of replacing each
        // other: first 2, then 3, and so on while the process lives.
        int notificationId = id++;
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    // Schedule notifications count up from 2: 0 is the reminder's id and 1 the auto backup's. The
    // receiver is made anew for each broadcast, so the count is kept in the class.
    static int id=2;

    /**
     * Only the widget refresh depends on the Intent; the three checks run for any broadcast, even
     * a null Intent, each deciding from stored settings whether to act.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        if (intent != null) {
            if (ACTION_ALARM_RECEIVER.equals(intent.getAction())) { // Check action just to be on the safe side.
                Log.d(TAG, new Exception().getStackTrace()[0].getMethodName()+" "+calendar.getTime());

                UpdateWidget(context);
            }
        }

        NotForgetAddExpenses(context);
        AutoBackup(context);
        AutoPayments(context);
    }

    /**
     * Catches everything from DoAutoBackup, its notification setup included, so a backup failure
     * never stops AutoPayments from running.
     */
    private void AutoBackup(final Context context) {

        try {
            DoAutoBackup(context);
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Backs up only when the AutoBackup setting is on (its default), a whole day has passed since
     * LastBackup, the expenses table has rows, and their count differs from the count stored at
     * the last backup. Example: last backup 30 hours ago with 120 rows, 125 now: the day count is
     * 1, so it proceeds; with 120 rows still it returns without posting anything.
     */
    private void DoAutoBackup(Context context) {
        Log.d(TAG, "on AutoBackup");
        if(AppSettings.GetBooleanSetting("AutoBackup",true)==true)
        {
            Log.d(TAG, "on AutoBackup settings is on");
            Date lastbackupdate = AppSettings.GetDateSetting("LastBackup",new Date(0));
            Date newdate = new Date();

            // Days are truncated, and a missing LastBackup defaults to the epoch, so the first run
            // always counts many days; the hour count is only logged.
            int diffInDayslastbackup = (int) ((newdate.getTime() - lastbackupdate.getTime()) / (1000 * 60 * 60 * 24));

            int diffInhourslastbackup= (int) ((newdate.getTime() - lastbackupdate.getTime()) / (1000 * 60 * 60));

            Log.d(TAG, "on AutoBackup; diffInDayslastbackup="+diffInDayslastbackup);
            Log.d(TAG, "on AutoBackup; lastbackup="+lastbackupdate);
            Log.d(TAG, "on AutoBackup; diffInhourslastbackup="+diffInhourslastbackup);
            if(diffInDayslastbackup<=0)
                return;
                /*
                get count of last backup, if they are equal then don't do backup
                 */

            String expensescount="1";
            // If the count query throws, expensescount stays "1", which passes the empty check, so
            // the backup goes ahead unless the stored count is also 1.
            try {
                expensescount=DataBaseFunctions.ExecuteSelect("select count(1) from expenses");
            }
            catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            Log.d(TAG, "on AutoBackup; expensecount="+expensescount);
            if(expensescount.equals("0"))
                return;

            // The stored int is turned into text to compare with the query's text result; equal
            // counts are treated as nothing new to back up.
            if(Integer.toString(AppSettings.GetIntSetting("ExpenseCountLastBackup",0)).equals(expensescount))
                return;

            AppSettings.ReadSettings();
            // The progress notification uses its own silent, low-importance channel and minimum
            // priority, starting at 2 of 100; AutoBackupShower gets the builder and manager to
            // update it while Backuper works.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context.getApplicationContext(),"notify_003");

            mBuilder.setSmallIcon(android.R.drawable.ic_input_add);
            mBuilder.setContentTitle(AppLanguages.Read("app_name"));
            mBuilder.setContentText("");
            mBuilder.setAutoCancel(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            mBuilder.setProgress(100, 2,false);
            mBuilder.setAutoCancel(true);
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("notify_003",AppLanguages.Read("app_name"), NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null,null);
                mNotificationManager.createNotificationChannel(channel);

                // Adding channel reference to builder
                mBuilder.setChannelId("notify_003");
            }

            mNotificationManager.notify(AutoBackupShower.NotificationId, mBuilder.build());
            AutoBackupShower _ShowProgress =new AutoBackupShower(mBuilder,mNotificationManager);
            BackupOption backupoption=new BackupOption();
            backupoption.backupSaveLocationType= BackupSaveLocationType.SDCard;
            // A failed backup takes its progress away and stores neither the count nor the date, so
            // the next alarm tries again.
            if(!Backuper.DoBackup(_ShowProgress,true,backupoption)) {
                mNotificationManager.cancel(AutoBackupShower.NotificationId);
                return;
            }
            // Integer.valueOf throws on a non-numeric count; AutoBackup's catch then ends the run
            // before LastBackup is stored.
            AppSettings.SetIntSetting("ExpenseCountLastBackup",Integer.valueOf(expensescount));

            AppSettings.SetDateSetting("LastBackup",new Date());
        }
    }

    /**
     * Fetched anew by each method that posts a notification; the field only carries it within one
     * call.
     */
    private NotificationManager mNotificationManager;

    /**
     * Captured when the receiver is constructed and read only by the log line in onReceive, so the
     * logged time is that moment.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to WidgetBalance, which is how each alarm
     * triggers a refresh of the balance widget.
     */
    private void UpdateWidget(Context context)
    {

        Intent i = new Intent(context, WidgetBalance.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = {R.xml.widget_balance_info};
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(i);

    }
}
