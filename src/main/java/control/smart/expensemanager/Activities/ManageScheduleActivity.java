/*
 * Creates a new schedule or edits the one in the static SelectedSchedule, choosing the mode by
 * whether that field is null. onCreate binds the layout, sets translated labels, fills the
 * template spinner and fields, then wires the click listeners. Accepting, from the menu or the
 * floating button, checks the description and template, builds or updates a Schedule, saves it,
 * broadcasts a refresh and closes. Delete asks for confirmation first. The date fields hold
 * dd.MM.yyyy text written by the date-picker callbacks and parsed back with
 * HelperFunctions.StringToDate on accept.
 */
package control.smart.expensemanager.Activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.Schedule;
import control.smart.expensemanager.DBObjects.Template;
import control.smart.expensemanager.R;
import control.smart.expensemanager.databinding.ActivityAddScheduleBinding;
import control.smart.expensemanager.databinding.ContentAddScheduleBinding;
import control.smart.expensemanager.others.UIFunctions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ManageScheduleActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Shared across all instances and never assigned in this class, so callers set it before
     * starting the activity; null means add mode and any other value means edit mode, and the
     * value stays after finish.
     */
    public static Schedule SelectedSchedule;

    /**
     * Maps each spinner position to a template key string, as returned by PopulateSpinner;
     * AcceptSchedule treats position 0 as no template chosen.
     */
    public SparseArray<String> templates;
    ActivityAddScheduleBinding activityAddScheduleBinding;
    ContentAddScheduleBinding contentAddScheduleBinding;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manageschedule, menu);
        MenuItem delete = menu.findItem(R.id.menu_schedule_delete);
        // Delete only makes sense for an existing schedule, so it is shown only in edit mode.
        delete.setVisible(IsEditing());
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this item its own drawable state, so the white filter does not
                // spread to other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_schedule_accept:
                AcceptSchedule();
                return true;
            case android.R.id.home:
                finish();
                // ResetData has an empty body, so going back changes nothing and leaves
                // SelectedSchedule as it was.
                ResetData();
                return true;
            case R.id.menu_schedule_delete:
                try {
                    // One listener serves both buttons; only the positive button deletes, and the
                    // negative one just lets the dialog close.
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                DeleteSelectedSchedule();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(AppLanguages.Read("msg_sure_delete"))
                            .setPositiveButton(AppLanguages.Read("lbl_yes"), dialogClickListener)
                            .setNegativeButton(AppLanguages.Read("lbl_no"), dialogClickListener)
                            .show();

                } catch (Exception ex) {
                    // A failure while building the dialog is only recorded, and the item is still
                    // reported as handled.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void DeleteSelectedSchedule() {
        try {
            // If the delete throws, finish and the refresh broadcast are skipped and the screen
            // stays open.
            Schedule.DeleteSchedule(SelectedSchedule);
            finish();
            sendScheduleRefresh();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void ResetData() {
    }

    private boolean IsEditing() {
        return SelectedSchedule != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content binding comes from the included layout, so both bindings must be set before
        // any method below touches a view.
        activityAddScheduleBinding = DataBindingUtil.setContentView(this, R.layout.activity_add_schedule);
        contentAddScheduleBinding = activityAddScheduleBinding.includedLayout;
        UIFunctions.SetToolbar(this, "", true);
        SetUILanguageLabels();
        PopulateInitialData();
        SetEvents();
    }

    private void SetUILanguageLabels() {
        contentAddScheduleBinding.edtScheduleDescription.setHint(AppLanguages.Read("hint_narrative"));
        contentAddScheduleBinding.fltrTypeDaily.setText(AppLanguages.Read("daily"));
        contentAddScheduleBinding.fltrTypeWeekly.setText(AppLanguages.Read("weekly"));
        contentAddScheduleBinding.fltrTypeMonthly.setText(AppLanguages.Read("monthly"));
    }

    private void PopulateInitialData() {
        // The spinner gets a "choose" prompt plus the rows from Template.SpinnerQuery; the
        // returned map is needed later to turn a position back into a template id.
        templates = UIFunctions.PopulateSpinner(contentAddScheduleBinding.spinnerScheduleTemplates, Template.SpinnerQuery(), this, AppLanguages.Read("choose"));
        if (SelectedSchedule != null) {
            // Selects the row whose key matches the stored template id, using the position-to-key
            // map just built.
            UIFunctions.SetSpinnerSelectedByKey(contentAddScheduleBinding.spinnerScheduleTemplates, SelectedSchedule.TemplateId, templates);
            contentAddScheduleBinding.edtScheduleDescription.setText(SelectedSchedule.Narrative);
            contentAddScheduleBinding.txtFilterDateStart.setText(HelperFunctions.DateToString(SelectedSchedule.StartDate));
            contentAddScheduleBinding.txtFilterDateEnd.setText(HelperFunctions.DateToString(SelectedSchedule.EndDate));

            // A value other than the three strings leaves every radio button unchecked, and a null
            // value throws NullPointerException, as a Java switch on a String does.
            switch (SelectedSchedule.RepeatInterval) {
                case "daily":
                    contentAddScheduleBinding.fltrTypeDaily.setChecked(true);
                    break;
                case "weekly":
                    contentAddScheduleBinding.fltrTypeWeekly.setChecked(true);
                    break;
                case "monthly":
                    contentAddScheduleBinding.fltrTypeMonthly.setChecked(true);
                    break;
            }
        } else {
            // In add mode both fields default to today, so a one-day range is saved if the user
            // never opens a picker.
            contentAddScheduleBinding.txtFilterDateStart.setText(HelperFunctions.DateToString(new Date()));
            contentAddScheduleBinding.txtFilterDateEnd.setText(HelperFunctions.DateToString(new Date()));
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        UIFunctions.HideKeyboard(this, v, hasFocus);
    }

    /**
     * Function to send broadcast for refreshing schedules page
     */
    private void sendScheduleRefresh() {
        // The action name and the "action" extra together are what a receiver has to match to
        // reload its schedule list.
        Intent intent = new Intent("custom-event-name");
        intent.putExtra("action", "RefreshSchedule");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void SetEvents() {

        UIFunctions.SetFocusChanges(this, contentAddScheduleBinding.edtScheduleDescription);

        activityAddScheduleBinding.fabAddSchedule.setOnClickListener(view -> AcceptSchedule());

        contentAddScheduleBinding.txtFilterDateStart.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            // The picker always opens on today, not on the date already shown in the field.
            new DatePickerDialog(ManageScheduleActivity.this, callbackstart, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });

        contentAddScheduleBinding.txtFilterDateEnd.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            new DatePickerDialog(ManageScheduleActivity.this, callbackend, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    private void AcceptSchedule() {

        // An empty description stops the save and clicks the field instead of showing an error;
        // text made only of spaces passes this check.
        if (contentAddScheduleBinding.edtScheduleDescription.getText().toString().equals("")) {
            contentAddScheduleBinding.edtScheduleDescription.performClick();
            return;
        }

        // Position 0 is the prompt row, so no real template has been picked; opening the spinner
        // invites a choice.
        if ((contentAddScheduleBinding.spinnerScheduleTemplates.getSelectedItemPosition() == 0)) {
            contentAddScheduleBinding.spinnerScheduleTemplates.performClick();
            return;
        }

        if (SelectedSchedule == null) {
            Schedule schedule = new Schedule();
            schedule.Narrative = contentAddScheduleBinding.edtScheduleDescription.getText().toString();
            schedule.StartDate = HelperFunctions.StringToDate(contentAddScheduleBinding.txtFilterDateStart.getText().toString());
            schedule.EndDate = HelperFunctions.StringToDate(contentAddScheduleBinding.txtFilterDateEnd.getText().toString());
            schedule.RepeatInterval = GetRepeatInterval();
            // The map value is a key string parsed into an integer; if position 2 maps to "7",
            // TemplateId becomes 7, and a non-numeric key would throw NumberFormatException.
            schedule.TemplateId = Integer.valueOf(templates.get(contentAddScheduleBinding.spinnerScheduleTemplates.getSelectedItemPosition()));
            // The account is set only when a schedule is created; editing keeps the account the
            // schedule already had.
            schedule.AccountId = MainActivity.SelectedAccount.ID;
            Schedule.AddSchedule(schedule);
            sendScheduleRefresh();
            finish();
        } else {
            // Edit mode changes the shared static object in place before saving it, so other
            // holders of that reference see the new values even if the save fails.
            SelectedSchedule.Narrative = contentAddScheduleBinding.edtScheduleDescription.getText().toString();
            SelectedSchedule.StartDate = HelperFunctions.StringToDate(contentAddScheduleBinding.txtFilterDateStart.getText().toString());
            SelectedSchedule.EndDate = HelperFunctions.StringToDate(contentAddScheduleBinding.txtFilterDateEnd.getText().toString());
            SelectedSchedule.RepeatInterval = GetRepeatInterval();
            SelectedSchedule.TemplateId = Integer.valueOf(templates.get(contentAddScheduleBinding.spinnerScheduleTemplates.getSelectedItemPosition()));
            Schedule.EditSchedule(SelectedSchedule);
            sendScheduleRefresh();
            finish();
        }
    }

    private String GetRepeatInterval() {
        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no case and
        // yields null.
        switch (contentAddScheduleBinding.fltrWbRdGrp.getCheckedRadioButtonId()) {
            case (R.id.fltr_type_daily):
                return "daily";
            case (R.id.fltr_type_weekly):
                return "weekly";
            case (R.id.fltr_type_monthly):
                return "monthly";
        }
        return null;
    }

    DatePickerDialog.OnDateSetListener callbackstart = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The calendar starts from now, so only the date changes and the current time of day
            // remains in the Date that gets formatted.
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, year);
            // monthOfYear is zero-based like Calendar.MONTH, so 0 formats as "01" under the MM
            // pattern.
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date myDate = myCalendar.getTime();
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, since this text
            // is parsed again by StringToDate in AcceptSchedule.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            contentAddScheduleBinding.txtFilterDateStart.setText(sdf.format(myDate));
        }
    };

    DatePickerDialog.OnDateSetListener callbackend = new DatePickerDialog.OnDateSetListener() {
        // Works like callbackstart but writes the end field; neither callback checks that the end
        // date is on or after the start date.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Date myDate = myCalendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            contentAddScheduleBinding.txtFilterDateEnd.setText(sdf.format(myDate));
        }
    };

}
