/*
 * Exercises the schedule screens and the alarm that notifies due schedules. Tests reach
 * SchedulesListActivity through MainActivity's navigation drawer. They fill
 * ManageScheduleActivity's description, template spinner, interval radio buttons and date pickers,
 * then check the stored schedules row through DataBaseFunctions.gettable. The alarm tests simulate
 * elapsed time by rewriting last_scheduled directly in SQLite. They then send the PendingIntent of
 * the scheduled alarm and read what the NotificationManager shadow recorded. Each move to another
 * activity is followed with Launcher.next.
 */
package control.smart.expensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import control.smart.expensemanager.Activities.MainActivity;
import control.smart.expensemanager.Activities.ManageScheduleActivity;
import control.smart.expensemanager.Activities.PaymentActivity;
import control.smart.expensemanager.Activities.SchedulesListActivity;
import control.smart.expensemanager.Activities.SplashActivity;
import control.smart.expensemanager.AppHelpers.DataBaseFunctions;
import control.smart.expensemanager.others.DBHelper;

/** Schedules: the list and form screens, and the hourly alarm that notifies due schedules. */
public class ScheduleTest extends AppTestBase {

    @Test
    public void addsEditsAndDeletesASchedule() throws Exception {
        SchedulesListActivity list = openSchedules(register());
        Calendar start = Calendar.getInstance();
        // The start is three days ahead and the end six months ahead, so the two dates are
        // distinct and both lie in the future.
        start.add(Calendar.DAY_OF_MONTH, 3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 6);

        ManageScheduleActivity form = openForm(list, null);
        fill(form, "Rent", R.id.fltr_type_monthly);
        pickDate(form, R.id.txt_filter_date_start, start);
        pickDate(form, R.id.txt_filter_date_end, end);
        shadowOf(form).clickMenuItem(R.id.menu_schedule_accept);
        idle(100);

        assertTrue(form.isFinishing());
        // The saved row is expected to point at the template with the highest id, the one fill
        // picked at spinner position 1.
        String templateId = DataBaseFunctions.gettable("select max(id) from templates")[0][0];
        // assertRow compares only the first ten characters of the stored dates, which is the
        // yyyy-MM-dd part.
        assertRow("Rent", "monthly", sqlDay(start), sqlDay(end), templateId);
        View row = row(list, 0);
        assertEquals("Rent", text(row, R.id.sli_cat_name));
        // The list shows the period as "start - end" in dd.MM.yyyy.
        assertEquals(day(start) + " - " + day(end), text(row, R.id.sli_period));
        assertEquals("Monthly", text(row, R.id.sli_interval));

        // Tapping the row's id view opens the form in edit mode, filled from the stored schedule.
        form = openForm(list, row);
        assertEquals("Rent", text(form.getWindow().getDecorView(), R.id.edt_schedule_description));
        assertTrue(((RadioButton) form.findViewById(R.id.fltr_type_monthly)).isChecked());
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinner_schedule_templates)).getSelectedItemPosition());
        ((EditText) form.findViewById(R.id.edt_schedule_description)).setText("Flat rent");
        form.findViewById(R.id.fltr_type_weekly).performClick();
        form.findViewById(R.id.fab_add_schedule).performClick();
        idle(100);
        // assertRow still requires exactly one row, so saving an edit must update the schedule
        // rather than add a new one.
        assertRow("Flat rent", "weekly", sqlDay(start), sqlDay(end), templateId);
        assertEquals("Flat rent", text(row(list, 0), R.id.sli_cat_name));

        form = openForm(list, row(list, 0));
        shadowOf(form).clickMenuItem(R.id.menu_schedule_delete);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative answer must leave the schedule in place. Only the positive answer deletes
        // it and finishes the form.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(1, count());
        shadowOf(form).clickMenuItem(R.id.menu_schedule_delete);
        question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, count());
        assertTrue(form.isFinishing());
        // The list's adapter is empty after the delete, so the list reloads without being
        // reopened.
        assertEquals(0, ((ListView) list.findViewById(R.id.listview_schedules)).getAdapter().getCount());
    }

    @Test
    public void refusesAScheduleWithoutDescriptionOrTemplate() throws Exception {
        SchedulesListActivity list = openSchedules(register());
        ManageScheduleActivity form = openForm(list, null);

        ((Spinner) form.findViewById(R.id.spinner_schedule_templates)).setSelection(1);
        // A template is picked but the description is empty, so saving is refused and the form
        // stays open.
        shadowOf(form).clickMenuItem(R.id.menu_schedule_accept);
        idle(100);
        assertFalse(form.isFinishing());

        fill(form, "Gym", R.id.fltr_type_daily);
        ((Spinner) form.findViewById(R.id.spinner_schedule_templates)).setSelection(0);
        shadowOf(form).clickMenuItem(R.id.menu_schedule_accept);
        idle(100);
        assertFalse(form.isFinishing());
        assertEquals(0, count());
    }

    @Test
    public void alarmNotifiesADueScheduleWhoseTapRunsItsTemplate() throws Exception {
        SchedulesListActivity list = openSchedules(register());
        // The last run is set one day ago, so this daily schedule is due on the next alarm.
        addSchedule(list, "Internet", R.id.fltr_type_daily, null, "-1 day");
        String[] template = DataBaseFunctions.gettable(
                "select t.amount, c.name from templates t, category_info c where c.id = t.category_id order by t.id desc")[0];

        fireAlarm();
        Notification notification = latestNotification();
        assertNotNull(notification);
        // The title is "narrative - amount", with the amount formatted through Double, so a stored
        // "12" is expected as "12.0".
        assertEquals("Internet - " + Double.valueOf(template[0]), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(template[1], notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the notification goes Splash, then Main, then Payment, and the payment form is
        // prefilled from the template.
        notification.contentIntent.send();
        Activity splash = Launcher.next(3000);
        assertTrue(String.valueOf(splash), splash instanceof SplashActivity);
        Activity main = Launcher.next(3000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity payment = Launcher.next(3000);
        assertTrue(String.valueOf(payment), payment instanceof PaymentActivity);
        assertEquals(Double.valueOf(template[0]).toString(), text(payment.getWindow().getDecorView(), R.id.add_pymnt_amount));
        assertEquals(template[1], text(payment.getWindow().getDecorView(), R.id.add_pymnt_category_name));
    }

    @Test
    public void alarmNotifiesEachScheduleOnceItsIntervalHasPassedSinceItsLastRun() throws Exception {
        SchedulesListActivity list = openSchedules(register());
        Calendar ended = Calendar.getInstance();
        ended.add(Calendar.DAY_OF_MONTH, -2);
        addSchedule(list, "daily due", R.id.fltr_type_daily, null, "-1 day");
        addSchedule(list, "weekly early", R.id.fltr_type_weekly, null, "-6 days");
        addSchedule(list, "weekly due", R.id.fltr_type_weekly, null, "-7 days");
        addSchedule(list, "monthly early", R.id.fltr_type_monthly, null, "-20 days");
        addSchedule(list, "monthly due", R.id.fltr_type_monthly, null, "-40 days");
        // This schedule ended two days ago, and its last run is three days back, so it must not be
        // notified even though a day has passed.
        addSchedule(list, "ended", R.id.fltr_type_daily, ended, "-3 days");

        List<String> notified = new ArrayList<>();
        // The alarm fires four times, with notifications cleared after each fire. At most one
        // title, the latest, is taken per fire. The expected list holds only the due schedules,
        // and in this order.
        for (int i = 0; i < 4; i++) {
            fireAlarm();
            Notification notification = latestNotification();
            if (notification != null) {
                String title = notification.extras.getString(Notification.EXTRA_TITLE);
                // Keeps the narrative part of the title, the text before " - ".
                notified.add(title.substring(0, title.indexOf(" - ")));
            }
            notifications().cancelAll();
        }
        assertEquals(Arrays.asList("monthly due", "weekly due", "daily due"), notified);
    }

    // ---- helpers ----

    private SchedulesListActivity openSchedules(MainActivity main) throws InterruptedException {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer's listener is called directly with the schedules item, as a tap on it would.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.navigation_schedules));
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof SchedulesListActivity);
        return (SchedulesListActivity) next;
    }

    /** Opens the form from the list's add button, or from a row of the list when row is given. */
    private static ManageScheduleActivity openForm(SchedulesListActivity list, View row) throws InterruptedException {
        if (row == null)
            list.findViewById(R.id.fab).performClick();
        else
            row.findViewById(R.id.list_item_schedule_id).performClick();
        Activity next = Launcher.next(3000);
        assertTrue(String.valueOf(next), next instanceof ManageScheduleActivity);
        return (ManageScheduleActivity) next;
    }

    private static void fill(ManageScheduleActivity form, String description, int interval) {
        ((EditText) form.findViewById(R.id.edt_schedule_description)).setText(description);
        ((Spinner) form.findViewById(R.id.spinner_schedule_templates)).setSelection(1);
        form.findViewById(interval).performClick();
    }

    /** Adds a schedule through the form and moves its last run back by the given SQLite modifier. */
    private void addSchedule(SchedulesListActivity list, String description, int interval, Calendar end,
                             String lastRun) throws InterruptedException {
        ManageScheduleActivity form = openForm(list, null);
        fill(form, description, interval);
        // The default end is a year ahead, so the schedule is still active when the alarm fires.
        if (end == null) {
            end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);
        }
        pickDate(form, R.id.txt_filter_date_end, end);
        shadowOf(form).clickMenuItem(R.id.menu_schedule_accept);
        idle(100);
        // This has to run after the save so that a row with this narrative exists to update.
        lastRun(description, lastRun);
    }

    private static void pickDate(Activity form, int field, Calendar date) {
        form.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePickerDialog both count months from zero, so the fields pass across
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Time passing: the schedule was last run at now (UTC, as SQLite's 'now') plus the modifier. */
    private static void lastRun(String narrative, String modifier) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // SQLite's datetime('now', modifier) works in UTC. A modifier of "-7 days" therefore puts
        // the last run exactly a week before the current moment.
        db.execSQL("update schedules set last_scheduled = datetime('now', ?) where narrative = ?",
                new Object[]{modifier, narrative});
        db.close();
    }

    /** Sends the broadcast the hourly alarm MainActivity scheduled would send. */
    private static void fireAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Peeking leaves the alarm registered, so the last test can send it again on every pass of
        // its loop.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        idle(100);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification latestNotification() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Returns null when nothing was posted, which the loop in the last test treats as no
        // notification.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static View row(SchedulesListActivity list, int position) {
        ListView listView = list.findViewById(R.id.listview_schedules);
        // A row view is built straight from the adapter, so the list need not be laid out on
        // screen.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static void assertRow(String narrative, String interval, String start, String end, String templateId) {
        String[][] rows = DataBaseFunctions.gettable(
                "select narrative, repeat_interval, substr(start_date, 1, 10), substr(end_date, 1, 10), template_id, account_id from schedules");
        assertEquals(1, rows.length);
        assertEquals(narrative, rows[0][0]);
        assertEquals(interval, rows[0][1]);
        assertEquals(start, rows[0][2]);
        assertEquals(end, rows[0][3]);
        assertEquals(templateId, rows[0][4]);
        assertEquals(String.valueOf(MainActivity.SelectedAccount.ID), rows[0][5]);
    }

    private static int count() {
        return Integer.parseInt(DataBaseFunctions.gettable("select count(1) from schedules")[0][0]);
    }

    private static String sqlDay(Calendar date) {
        // yyyy-MM-dd, the form in which the schedules table stores dates.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date.getTime());
    }

    private static String day(Calendar date) {
        // dd.MM.yyyy, the form the list shows in its period text.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date.getTime());
    }
}
