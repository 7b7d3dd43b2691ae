/*
 * Reacts to any broadcast by making sure an hourly wake-up alarm aimed at MyService exists,
 * registering it only when none with the same request code and intent is found.
 */
package control.smart.expensemanager.others;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(MyService.TAG, "onReceive: " );
        StartService(context);
    }

    private void StartService(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(context, MyService.class);
        alarmintent.setAction("ACTION_ALARM_RECEIVER");
        // FLAG_NO_CREATE returns null instead of creating, so this only tests whether request code
        // 1001 with this action is already registered.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 1001,
                alarmintent,
                PendingIntent.FLAG_NO_CREATE) != null);
        Log.d("Alarm ", "alarm is " + ((alarmUp) ? "" : "not") + " working...");
        if (alarmUp)
        {
            return;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1001, alarmintent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Fires first right away, then repeats at an hourly interval and wakes the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent);

    }
}
