/*
 * Base activity that reapplies the full-screen setting to its window on every create and resume,
 * so a changed setting takes effect when the screen is shown again.
 */
package control.smart.expensemanager.others;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import control.smart.expensemanager.AppHelpers.AppSettings;

public class CustomAppConcatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CheckFullScreenMode();
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        CheckFullScreenMode();

        super.onResume();
    }

    /**
     * Both branches clear FLAG_FULLSCREEN first; full-screen mode also clears
     * FLAG_FORCE_NOT_FULLSCREEN, which would otherwise override FLAG_FULLSCREEN.
     */
    private void CheckFullScreenMode()
    {
        if (!IsFullScreenMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        }
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }
    private boolean IsFullScreenMode()
    {
        // Full screen is the default when the setting was never saved.
        return AppSettings.GetBooleanSetting("FullScreenMode", true);
    }
}
