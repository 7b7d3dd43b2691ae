/*
 * Shows the current account's schedules in a list, rebuilt with a new adapter on create, on
 * swipe-to-refresh, and when a local broadcast asks for it. The broadcast receiver is registered
 * in onCreate and unregistered in onDestroy. The floating button opens ManageScheduleActivity
 * after clearing its static SelectedSchedule.
 */
package control.smart.expensemanager.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.SchedulesAdapter;
import control.smart.expensemanager.DBObjects.Schedule;
import control.smart.expensemanager.R;
import control.smart.expensemanager.databinding.ActivitySchedulesBinding;
import control.smart.expensemanager.databinding.ContentSchedulesBinding;

public class SchedulesListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    ActivitySchedulesBinding activitySchedulesBinding;
    ContentSchedulesBinding contentSchedulesBinding;

    /**
     * Listens on "custom-event-name"; any "action" extra that contains "RefreshSchedule" reloads
     * the list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if (action.contains("RefreshSchedule")) {
                RefreshSchedules();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activitySchedulesBinding = DataBindingUtil.setContentView(this, R.layout.activity_schedules);
        // The included layout's binding gives access to the list and swipe-refresh views used
        // below.
        contentSchedulesBinding = activitySchedulesBinding.includedLayout;

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        SetToolbar();
        SetOnclicks();
        RefreshSchedules();
    }

    private void SetOnclicks() {
        activitySchedulesBinding.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so the manage screen does not open with a schedule selected earlier.
                ManageScheduleActivity.SelectedSchedule = null;
                startActivity(new Intent(SchedulesListActivity.this, ManageScheduleActivity.class));
            }
        });

        contentSchedulesBinding.swiperefreshSchedules.setOnRefreshListener(this);
        contentSchedulesBinding.swiperefreshSchedules.setColorSchemeColors(getResources().getColor(R.color.colorFlatBlue),
                getResources().getColor(R.color.colorFlatGreen), getResources().getColor(R.color.colorFlatYellow),
                getResources().getColor(R.color.colorFlatRed));
    }

    private void SetToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is set by the call just above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Drawable drbl = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(drbl);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onRefresh() {
        RefreshSchedules();
        // RefreshSchedules runs synchronously, so the spinner can be stopped as soon as the new
        // adapter is set.
        contentSchedulesBinding.swiperefreshSchedules.setRefreshing(false);
    }

    private void RefreshSchedules() {
        // A new adapter built from Schedule.GetSchdulesbyAccount() replaces the old one, so each
        // refresh reloads all rows.
        SchedulesAdapter adapter = new SchedulesAdapter(SchedulesListActivity.this, Schedule.GetSchdulesbyAccount(), 0);
        contentSchedulesBinding.listviewSchedules.setAdapter(adapter);
    }

}
