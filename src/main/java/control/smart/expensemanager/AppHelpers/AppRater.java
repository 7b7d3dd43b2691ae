package control.smart.expensemanager.AppHelpers;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

/**
 * Counts the app's launches and, once it has been used often enough and long enough, hands on to
 * the in-app review of HelperFunctions.Review, which itself asks at most once every 30 days.
 */
public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final int DAYS_UNTIL_PROMPT = 3;

    /**
     * Called once per MainActivity start, before MainActivity stores this launch as LastLaunched.
     */
    public static void app_launched(Context context) {
        try {
            int launchCount = AppSettings.GetIntSetting("LaunchCount", 0) + 1;
            AppSettings.SetIntSetting("LaunchCount", launchCount);

            Date firstLaunch = AppSettings.GetDateSetting("FirstLaunched", null);
            if (firstLaunch == null) {
                // LastLaunched still holds the previous launch here, so an install used before the
                // launches were counted starts from that date rather than from today.
                firstLaunch = AppSettings.GetDateSetting("LastLaunched", new Date());
                AppSettings.SetDateSetting("FirstLaunched", firstLaunch);
            }

            long days = (new Date().getTime() - firstLaunch.getTime()) / (24 * 60 * 60 * 1000);
            if (launchCount >= LAUNCHES_UNTIL_PROMPT && days >= DAYS_UNTIL_PROMPT && context instanceof Activity)
                HelperFunctions.Review((Activity) context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
