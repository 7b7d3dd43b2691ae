/*
 * Entry screen that decides where the app starts. With no expense account it sends the user to
 * RegisterActivity. Otherwise it loads the app data and prepares the launcher, then opens
 * MainActivity, or LockActivity when a lock is set. The launching intent's action and its
 * "SelectedTemplateIDFromSchedule" extra are passed on, and the splash screen then finishes.
 */
package control.smart.expensemanager.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import control.smart.expensemanager.AppHelpers.AppSettings;
import control.smart.expensemanager.AppHelpers.HelperFunctions;
import control.smart.expensemanager.DBObjects.ExpenseAccount;
import control.smart.expensemanager.R;
import control.smart.expensemanager.others.CustomAppConcatActivity;

public class SplashActivity extends CustomAppConcatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        HelperFunctions helper=new HelperFunctions();
        try
        {
            // Returning here skips LoadData and PrepareLauncher until an account exists. If the
            // check throws, the error is recorded and startup continues as though an account
            // exists.
            if(!ExpenseAccount.ExistsAnyAccount())
            {
                startActivity(new Intent(this, RegisterActivity.class));
                finish();
                return;
            }
        }
        catch(Exception exc)
        {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        helper.LoadData();
        helper.PrepareLauncher();

        // Both branches finish the splash, so Back does not return to it.
        if(!AppSettings.IsAppLocked())
        {
            CallMainActivity();
            finish();
        }
        else
        {
            //Switch to LockActivity
            Intent lockintent=new Intent(this,LockActivity.class);

            try
            {
                if(getIntent()!=null) {
                    lockintent.setAction(getIntent().getAction());
                    try
                    {
                        // getIntExtra returns 0 when the extra is absent, so the next screen
                        // always receives the key, with 0 meaning no template was given.
                        lockintent.putExtra("SelectedTemplateIDFromSchedule",getIntent().getIntExtra("SelectedTemplateIDFromSchedule",0));
                    }
                    catch(Exception exc)
                    {
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }

                }
            }
            catch (Exception exc)
            {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
            startActivity(lockintent);
            finish();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest launch action and
        // extras.
        setIntent(intent);
    }
    private void CallMainActivity()
    {
        //Switch to MainActivity
        Intent mainintent=new Intent(this,MainActivity.class);

        try
        {
            if(getIntent()!=null) {
                // Keeps the action and template id from whatever launched the app, so MainActivity
                // can respond to the same request. This matches what the locked branch passes to
                // LockActivity.
                mainintent.setAction(getIntent().getAction());
                try
                {
                    mainintent.putExtra("SelectedTemplateIDFromSchedule",getIntent().getIntExtra("SelectedTemplateIDFromSchedule",0));
                }
                catch(Exception exc)
                {
                    FirebaseCrashlytics.getInstance().recordException(exc);
                }

            }
        }
        catch (Exception exc)
        {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        startActivity(mainintent);
    }

}
