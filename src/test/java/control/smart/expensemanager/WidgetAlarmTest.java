/*
 * Robolectric tests for the app's hourly alarm and its balance widget, driven through the
 * framework shadows rather than real time. Each test calls register() first, which leaves a
 * MainActivity and the scheduled alarm. fireAlarm then sends that alarm's own PendingIntent, and
 * the tests check what it did: the reminder notification, the monthly auto-backup file under
 * external storage, and the amounts the widget shows. Settings such as LastLaunched and LastBackup
 * are moved into the past with AppSettings, and expenses are stored with Expense.AddExpense, so
 * each case controls which condition the alarm sees.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.SplashActivity;
import control.smart.expensemanager.Activities.SchedulesListActivity;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.DBObjects.Expense;
import control.smart.expensemanager.others.MyService;
import control.smart.expensemanager.others.WidgetBalance;

/** The hourly alarm (others.MyService, scheduled by MainActivity and BootReceiver) and the balance widget. */
public class WidgetAlarmTest extends AppTestBase {

    @Test
    public void mainActivityAndBootScheduleTheHourlyAlarm() throws Exception {
        register();
        // Right after register() an alarm must already exist, so MainActivity itself scheduled it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertHourlyToMyService(alarm);

        // A reboot clears the alarms; BootReceiver sets the alarm again.
        alarmManager().cancel(alarm.operation);
        // Both the alarm and its PendingIntent are dropped, so the check below can only pass if
        // the boot broadcast builds and schedules the alarm again.
        alarm.operation.cancel();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertHourlyToMyService(alarms().peekNextScheduledAlarm());
        // Exactly one alarm, so setting it again on boot replaces the old one rather than adding a
        // second.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void alarmUpdatesTheWidgetRemindsAndBacksUp() throws Exception {
        register();
        int widget = widgets().createWidget(WidgetBalance.class, R.layout.widget_balance);
        // A new widget with no expenses shows "0 "; every amount these tests read ends in one
        // space.
        assertEquals("0 ", text(widgets().getViewFor(widget), R.id.txt_main_expense));
        // Three days without a launch is what makes the next alarm post the reminder.
        AppSettings.SetDateSetting("LastLaunched", daysAgo(3));

        fireAlarm();
        assertEquals(AppLanguages.Read("notforgetadd"), latestText());
        // With no expense stored there is nothing to back up, so the first alarm writes no file.
        assertFalse(backupFile().exists());

        // Cleared so that latestText below can only return the notification from the second alarm.
        notifications().cancelAll();
        addExpense(day(0), "40.25", false);
        fireAlarm();
        assertEquals("40.25 ", text(widgets().getViewFor(widget), R.id.txt_main_expense));
        // The backup holds the amount between semicolons, in the same text it was stored with.
        assertTrue(read(backupFile()).contains(";40.25;"));
        assertEquals(AppLanguages.Read("msg_success_backup"), latestText());
    }

    @Test
    public void reminderComesOnlyAfterDaysWithoutLaunchAndOncePerLaunch() throws Exception {
        register();
        fireAlarm();
        // Right after register() no reminder is posted.
        assertEquals(0, shadowOf(notifications()).size());

        AppSettings.SetDateSetting("LastLaunched", daysAgo(3));
        fireAlarm();
        assertEquals(AppLanguages.Read("notforgetadd"), latestText());
        notifications().cancelAll();
        // A second alarm with no launch in between posts nothing, so the reminder comes once per
        // launch.
        fireAlarm();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void autoBackupOnlyWhenExpensesChangedAndTheSettingIsOn() throws Exception {
        MainActivity main = register();
        addExpense(day(0), "40", false);
        fireAlarm();
        // delete() returning true proves the first alarm wrote the file, and removing it lets the
        // next checks see whether a new one is written.
        assertTrue(backupFile().delete());

        // LastBackup two days back rules out a recent backup as the reason for no file, which
        // leaves only the unchanged expenses.
        AppSettings.SetDateSetting("LastBackup", daysAgo(2));
        fireAlarm();
        assertFalse("expenses unchanged", backupFile().exists());

        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opens settings through the drawer item; Launcher.next gives the activity this starts.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        Activity settings = Launcher.next(3000);
        ((CompoundButton) settings.findViewById(R.id.swch_settings_autobackup)).setChecked(false);
        // The expenses change again, so only the switched-off setting can be why no file appears.
        addExpense(day(0), "5", false);
        fireAlarm();
        assertFalse("auto backup off", backupFile().exists());
    }

    @Test
    public void anAutoBackupThatCannotBeWrittenIsTriedAgainAtTheNextAlarm() throws Exception {
        register();
        addExpense(day(0), "40", false);
        // Storage where the backup folder cannot be made: a file has its name.
        File folder = new File(Environment.getExternalStorageDirectory(), "Expense Manager");
        // A plain file under the folder's name makes creating the folder fail.
        assertTrue(folder.createNewFile());
        fireAlarm();
        assertFalse(backupFile().exists());

        // Once the blocking file is gone the next alarm writes the backup, so the failed attempt
        // was not counted as a done backup.
        assertTrue(folder.delete());
        fireAlarm();
        assertTrue(read(backupFile()).contains(";40;"));
        assertEquals(AppLanguages.Read("msg_success_backup"), latestText());
    }

    @Test
    public void widgetShowsTheDailyBalanceAndItsButtonsOpenTheirPages() throws Exception {
        register();
        addExpense(day(0), "100", true);
        addExpense(day(0), "12.5", false);
        int widget = widgets().createWidget(WidgetBalance.class, R.layout.widget_balance);
        View view = widgets().getViewFor(widget);
        assertEquals("100 ", text(view, R.id.txt_main_income));
        assertEquals("12.5 ", text(view, R.id.txt_main_expense));
        assertEquals("87.5 ", text(view, R.id.txt_main_balance));
        // A widget starts on the daily period.
        assertEquals("daily", text(view, R.id.toggle_interval));

        // The schedule button opens the schedule list over MainActivity (-1).
        int[][] pages = {{R.id.lin_wg_balance, 0}, {R.id.wg_bal_category, 1}, {R.id.wg_bal_template, 2},
                {R.id.wg_bal_budget, 3}, {R.id.wg_bal_report, 4}, {R.id.wg_bal_schedule, -1}};
        // Each click must start SplashActivity and then MainActivity, open on the page paired with
        // that view.
        for (int[] page : pages) {
            widgets().getViewFor(widget).findViewById(page[0]).performClick();
            idle(100);
            Activity splash = Launcher.next(3000);
            assertTrue(String.valueOf(splash), splash instanceof SplashActivity);
            Activity main = Launcher.next(3000);
            assertTrue(String.valueOf(main), main instanceof MainActivity);
            // For the schedule button a third activity, the schedule list, follows MainActivity.
            if (page[1] >= 0)
                assertEquals(page[1], ((MainActivity) main).viewPager.getCurrentItem());
            else
                assertTrue(Launcher.next(3000) instanceof SchedulesListActivity);
        }
    }

    @Test
    public void widgetPeriodButtonCyclesDailyMonthlyYearly() throws Exception {
        register();
        Calendar day = Calendar.getInstance();
        addExpense(sql(day), "1.5", false);
        Calendar sameMonth = Calendar.getInstance();
        // Another day of this month, the 1st or the 2nd when today is the 1st, so it counts for
        // monthly but not for daily.
        sameMonth.set(Calendar.DAY_OF_MONTH, sameMonth.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        addExpense(sql(sameMonth), "10", false);
        Calendar sameYear = Calendar.getInstance();
        sameYear.set(Calendar.DAY_OF_MONTH, 1);
        // Day 1 of January or February, whichever is not this month, so it counts only for yearly.
        sameYear.set(Calendar.MONTH, sameYear.get(Calendar.MONTH) == Calendar.JANUARY ? Calendar.FEBRUARY : Calendar.JANUARY);
        addExpense(sql(sameYear), "100", false);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Last year's 1000 belongs to no period, so it never shows.
        addExpense(sql(lastYear), "1000", false);

        int widget = widgets().createWidget(WidgetBalance.class, R.layout.widget_balance);
        // Expected label and expense per step: daily 1.5; monthly 1.5 + 10 = 11.5; yearly 11.5 +
        // 100 = 111.5; the fourth click wraps back to daily.
        String[][] cycle = {{"daily", "1.5 "}, {"monthly", "11.5 "}, {"yearly", "111.5 "}, {"daily", "1.5 "}};
        for (int i = 0; i < cycle.length; i++) {
            // Row 0 checks the widget as created; every later row follows one click.
            if (i > 0) {
                widgets().getViewFor(widget).findViewById(R.id.toggle_interval).performClick();
                idle(100);
            }
            View view = widgets().getViewFor(widget);
            assertEquals(cycle[i][0], text(view, R.id.toggle_interval));
            assertEquals(cycle[i][1], text(view, R.id.txt_main_expense));
        }
    }

    // ---- helpers ----

    /** Sends the broadcast the hourly alarm MainActivity scheduled would send. */
    private static void fireAlarm() throws Exception {
        // Sends the PendingIntent the shadow holds, so the broadcast reaches the same receiver and
        // action the alarm targets.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        idle(100);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String latestText() {
        // latestText fails the test when nothing is posted, and otherwise returns the EXTRA_TEXT
        // of the last notification.
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertFalse(all.isEmpty());
        return String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static File backupFile() {
        // One file per month, named by the current month and year, so a run across a month change
        // looks for a different file.
        String month = new SimpleDateFormat("MM-yyyy", Locale.ENGLISH).format(new Date());
        return new File(Environment.getExternalStorageDirectory(), "Expense Manager/Backups/auto_" + month + ".embf");
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static Date daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year borders.
        date.add(Calendar.DAY_OF_MONTH, -days);
        return date.getTime();
    }

    private static void assertHourlyToMyService(ShadowAlarmManager.ScheduledAlarm alarm) {
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm must name MyService's class, carry ACTION_ALARM_RECEIVER and be a broadcast
        // PendingIntent.
        assertEquals(MyService.class.getName(), sent.getComponent().getClassName());
        assertEquals(MyService.ACTION_ALARM_RECEIVER, sent.getAction());
        assertTrue(shadowOf(alarm.operation).isBroadcast());
    }

    /**
     * Reads MainActivity.SelectedAccount, so it is called only after register().
     * Double.valueOf(...).toString() turns "40" into "40.0" and leaves "12.5" as it is.
     */
    private static void addExpense(String date, String amount, boolean income) {
        // As PaymentActivity saves it: the amount as Double's text.
        Expense.AddExpense("1", MainActivity.SelectedAccount.Currency, Double.valueOf(amount).toString(), date, "",
                income, "", false);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(alarmManager());
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

}
