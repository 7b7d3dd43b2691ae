/*
 * Lists existing backups and creates new ones, either on the SD card or on Google Drive. The main
 * floating button toggles two secondary buttons, with `isFABOpen` tracking their state, and the
 * back button closes them before it leaves the screen. The backup list is loaded on a worker
 * thread through `Backup.LoadBackups` and shown on the UI thread. It reloads on a swipe, on a
 * "BackupRemoved" local broadcast, and after every backup attempt. Drive backups need
 * `AppSettings.IsGoogleDriveSynced()`; without it the Drive button opens `SettingsActivity`
 * instead. When the setting is on at creation, `InitGoogleDrive` either starts sign-in or lists
 * files from the Drive app data folder.
 */
package control.smart.expensemanager.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.Adapters.BackupAdapter;
import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.ProcessShowers.DoBackupShower;
import control.smart.expensemanager.R;
import control.smart.expensemanager.gdrive.DriveServiceHelper;
import control.smart.expensemanager.others.Backup;
import control.smart.expensemanager.others.BackupOption;
import control.smart.expensemanager.others.BackupSaveLocationType;
import control.smart.expensemanager.others.Backuper;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.io.IOException;
import java.util.ArrayList;

public class BackupActivity extends CustomAppConcatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "BackupActivity";

    /**
     * Registered in `onCreate` and unregistered in `onDestroy`. Only "BackupRemoved" triggers a
     * reload; every other action is only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            if(action.equals("BackupRemoved")){
                RefreshBackups();
            }
            Log.d("receiver", "Backups Activity: action=" + action );
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    FloatingActionButton fab;
    FloatingActionButton fab_backup_sd;
    FloatingActionButton fab_backup_drive;
    ProgressDialog progress;

    /**
     * True while the two secondary buttons are slid out. `showFABMenu` and `closeFABMenu` keep it
     * in step with their animations.
     */
    boolean isFABOpen = false;

    private void showFABMenu(){
        isFABOpen=true;
        // A negative `translationY` moves a view up. Drive rises by `standard_55` and SD by
        // `standard_105`, so they stack above the main button.
        fab_backup_drive.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        fab_backup_sd.animate().translationY(-getResources().getDimension(R.dimen.standard_105));
    }

    private void closeFABMenu(){
        isFABOpen=false;
        // A translation of 0 returns both buttons to their laid-out spot under the main button.
        fab_backup_drive.animate().translationY(0);
        fab_backup_sd.animate().translationY(0);
    }

    @Override
    public void onBackPressed() {
        // With the menu open, the first back press only closes it; the next one leaves the screen.
        if(!isFABOpen){
            super.onBackPressed();
        }else{
            closeFABMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            Drawable drawable = getResources().getDrawable(R.drawable.appbar);
            getSupportActionBar().setBackgroundDrawable(drawable);
        }catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        FindViews();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isFABOpen){
                    showFABMenu();
                }else{
                    closeFABMenu();
                }
            }
        });

        fab_backup_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each secondary action first closes the menu so the buttons slide back.
                closeFABMenu();
                // When Drive is not synced, the user is sent to the settings screen and no backup
                // starts.
                if (AppSettings.IsGoogleDriveSynced()) {
                    BackupOption backupOption = new BackupOption();
                    backupOption.backupSaveLocationType = BackupSaveLocationType.GoogleDrive;
                    Backup(backupOption);

                }else {
                    Intent myIntent = new Intent(BackupActivity.this, SettingsActivity.class);
                    startActivity(myIntent);
                }
            }
        });

        fab_backup_sd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFABMenu();
                // An SD card backup needs no sign-in check and starts at once.
                BackupOption backupOption = new BackupOption();
                backupOption.backupSaveLocationType = BackupSaveLocationType.SDCard;
                Backup(backupOption);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppLanguages.Read("lbl_backup_restore"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-event-name"));

        // The initial load is asynchronous, so the list may still be empty for a moment after
        // `onCreate` returns.
        RefreshBackups();

        // Drive is set up only when the setting says it is synced, the same check the Drive button
        // makes.
        if(AppSettings.IsGoogleDriveSynced())
            InitGoogleDrive();
    }

    GoogleSignInClient googleSignInClient;
    /**
     * With no stored signed-in account, `login` starts the sign-in flow, which reports back to
     * `onActivityResult` with request code 101. Otherwise the listing runs on a new thread, since
     * Android forbids network calls on the main thread.
     */
    private void InitGoogleDrive() {
        try {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account == null) {
                login();
            }
            else {
                // signed in
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Drive driveService = DriveServiceHelper.GetDriveService();
                            // Restricts the response to file ids, names and the next page token.
                            // Only the first page of at most 10 files is read, and the names are
                            // only printed.
                            FileList result = driveService.files().list()
                                    .setSpaces("appDataFolder")
                                    .setFields("nextPageToken, files(id, name)")
                                    .setPageSize(10)
                                    .execute();

                            for (File file : result.getFiles()) {
                                System.out.printf("Found file: %s (%s)\n",
                                        file.getName(), file.getId());
                            }
                        }
                        catch (UserRecoverableAuthIOException ex) {
                            // This exception carries an intent asking the user for consent. It is
                            // started with code 12345, while `onActivityResult` acts only on 101.
                            startActivityForResult(ex.getIntent(), 12345);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void login(){
        // Requests the email address on top of the default sign-in. The client is kept in a field,
        // and the sign-in screen's result returns with code 101.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, options);

        startActivityForResult(googleSignInClient.getSignInIntent(),101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (resultCode == RESULT_OK && requestCode == 101) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.d(TAG, "signInResult:successe=" + account.getEmail());
            } catch (ApiException e) {
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            }
        }
    }
    private void FindViews() {
        fab = findViewById(R.id.fab_backup);
        fab_backup_sd = findViewById(R.id.fab_backup_sd);
        fab_backup_drive = findViewById(R.id.fab_backup_drive);

        SwipeRefreshLayout mySwipeRefreshLayout = this.findViewById(R.id.swiperefresh_backups);
        // The activity itself is the refresh listener, so a swipe lands in `onRefresh`.
        mySwipeRefreshLayout.setOnRefreshListener(this);

        mySwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorFlatBlue),
                getResources().getColor(R.color.colorFlatGreen),
                getResources().getColor(R.color.colorFlatYellow),
                getResources().getColor(R.color.colorFlatRed));
    }

    /**
     * Loads on a worker thread and posts the result to the UI thread, since views may only be
     * touched there. `synchronized` holds only while the thread is started, so overlapping
     * refreshes each set their own adapter and the last one to finish wins.
     */
    private synchronized void RefreshBackups() {
        try {
            new Thread(new Runnable() {
                public void run() {
                    final ArrayList<Backup> backups = Backup.LoadBackups(BackupActivity.this);
                    BackupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            final ListView lv = findViewById(R.id.listview_backups);
                            // Skips the update if the layout has no list view by the time the load
                            // finishes.
                            if(lv == null ) return;

                            final ArrayList<Backup> list = new ArrayList<Backup>();
                            // Copies the loaded entries so the adapter gets its own list.
                            list.addAll(backups);

                            BackupAdapter adapter = new BackupAdapter(BackupActivity.this, list, 0);
                            lv.setAdapter(adapter);
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }


    private void Backup(BackupOption backupOption) {
        try {
            // Kept in a field so the UI-thread callback below can dismiss it when the backup
            // fails. The same dialog is handed to `DoBackupShower` together with this activity.
            progress = new ProgressDialog(this);
            DoBackupShower doBackupShower = new DoBackupShower(progress, this);

            new Thread(new Runnable() {
                public void run() {
                    // Runs the backup off the main thread, then refreshes the list on the UI
                    // thread so the new backup appears; a failed backup closes its progress and
                    // says so.
                    final boolean done = Backuper.DoBackup(doBackupShower, false, backupOption);
                    BackupActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!done) {
                                progress.dismiss();
                                HelperFunctions.ShowMessage(BackupActivity.this, "System error");
                            }
                            // Runs after both success and failure, so the list always reflects
                            // what `LoadBackups` now finds.
                            RefreshBackups();
                        }
                    });
                }
            }).start();
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onRefresh() {
        // The reload is asynchronous, so the spinner stops at once, before the new list appears.
        RefreshBackups();
        SwipeRefreshLayout mySwipeRefreshLayout = this.findViewById(R.id.swiperefresh_backups);
        if (null != mySwipeRefreshLayout) {
            mySwipeRefreshLayout.setRefreshing(false);
        }
    }
}
