/*
 * Records a new unlock pattern by asking the user to draw it twice. The first drawing is turned
 * into a string and held, and the view is cleared for a confirming drawing. A matching second
 * drawing is saved as the app password through AppSettings, logged as a "PasswordAdded" event, and
 * the screen closes. A mismatch shows an error and starts the two steps over.
 */
package control.smart.expensemanager.Activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

import java.util.List;

public class SetupLockActivity  extends CustomAppConcatActivity {
    PatternLockView mPatternLockView;
    TextView txt_setup_lock;
    /**
     * True once the first drawing has been captured, so the next completed drawing is treated as
     * the confirmation.
     */
    boolean firststepcompleted=false;
    boolean secondstepcompleted=false;
    String firstpassword="";
    String secondpassword="";
    /**
     * Only onComplete acts on the pattern. The other callbacks just log.
     */
    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            Log.d(getClass().getName(), "Pattern progress");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            Log.d(getClass().getName(), "Pattern complete");
            if (!firststepcompleted) {
                firststepcompleted=true;
                // PatternLockUtils.patternToString turns the dots into a string, and the two
                // drawings are compared by that string.
                firstpassword = PatternLockUtils.patternToString(mPatternLockView, pattern);
                txt_setup_lock.setText(AppLanguages.Read("confirm_pattern"));
                mPatternLockView.clearPattern();
            } else {
                secondpassword = PatternLockUtils.patternToString(mPatternLockView, pattern);
                // A second drawing identical to the first, such as the same four dots in the same
                // order, is saved and ends the activity. Any other drawing goes to the else
                // branch.
                if(firstpassword.equals(secondpassword))
                {
                    HelperFunctions.ShowMessage(SetupLockActivity.this,AppLanguages.Read("pattern_success_msg"));
                    AppSettings.SetPassword(secondpassword);
                    MainActivity.LogFirebaseEventSimple("PasswordAdded");
                    finish();
                }
                else
                {
                    HelperFunctions.ShowMessage(SetupLockActivity.this,AppLanguages.Read("pattern_incorrect_msg"));
                    // Resetting the flag makes the next drawing a new first pattern, which
                    // replaces firstpassword. The drawn pattern stays on screen marked WRONG until
                    // the user starts drawing again.
                    firststepcompleted=false;
                    txt_setup_lock.setText(AppLanguages.Read("add_pattern"));
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                }
            }
        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_lock);
        // Views must be found before the listener is attached and the prompt text is set.
        FindViews();
        SetViewEvents();
        SetLanguage();

    }

    private void SetViewEvents() {
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
    }

    private void SetLanguage() {
        txt_setup_lock.setText(AppLanguages.Read("add_pattern"));
    }

    private void FindViews() {
       txt_setup_lock = findViewById(R.id.txt_setup_lock);
       mPatternLockView= findViewById(R.id.pattern_lock_view);
    }

}
