/*
 * Pattern-lock gate screen. onCreate binds the two views, attaches the pattern listener and sets
 * the localized prompt. When a pattern is completed, it is converted to a string and compared with
 * AppSettings.GetPassword(). A match opens MainActivity, passing on the incoming intent's action
 * and its SelectedTemplateIDFromSchedule extra, and then closes this screen. A mismatch only marks
 * the pattern wrong. Back closes the task and ends the process.
 */
package control.smart.expensemanager.Activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.util.List;

public class LockActivity extends CustomAppConcatActivity {

    PatternLockView mPatternLockView;
    TextView txt_setup_lock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);

        // FindViews must run first, because SetViewEvents and SetLanguage both dereference the
        // fields it assigns.
        FindViews();
        SetViewEvents();
        SetLanguage();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // finishAffinity exists only from API 16, hence the version check. System.exit then
            // ends the process, so backing out of the lock does not return to any activity behind
            // it. Any exception here is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) this.finishAffinity();
            System.exit(0);
        }catch (Exception e){

        }
    }

    private void SetViewEvents() {
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
    }


    private void SetLanguage() {
        txt_setup_lock.setText( AppLanguages.Read("add_pattern"));
    }

    private void FindViews() {
        txt_setup_lock = findViewById(R.id.txt_setup_lock);
        mPatternLockView = findViewById(R.id.pattern_lock_view);
    }

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern ) {
            Log.d(getClass().getName(), "Pattern progress");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            Log.d(getClass().getName(), "Pattern complete");
            // The stored password must use the same string encoding that patternToString produces
            // for these dots, or no drawn pattern will ever match.
            String Pattern =PatternLockUtils.patternToString(mPatternLockView, pattern);
            if (AppSettings.GetPassword().equals(Pattern))
            {
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);

                // MainActivity is started first, and then finish removes the lock screen from the
                // back stack, so returning from MainActivity does not show it again.
                CallMainActivity();
                finish();
            }
            else {
                // Nothing else happens on a mismatch; the user simply draws again.
                mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            }
        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }
    };
    private void CallMainActivity() {

        Intent myIntent = new Intent(this, MainActivity.class);
        try {
            if (getIntent() != null) {
                myIntent.setAction(getIntent().getAction());
                try {
                    // A missing extra is forwarded as 0, the default given to getIntExtra.
                    myIntent.putExtra("SelectedTemplateIDFromSchedule", getIntent().getIntExtra("SelectedTemplateIDFromSchedule", 0));
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        startActivity(myIntent);
    }
}
