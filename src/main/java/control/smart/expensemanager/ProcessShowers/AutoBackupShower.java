/*
 * Shows backup progress as a notification: ShowMessage either sets the text or moves the bar, and
 * CloseShower posts the finished state. InitShower does nothing, so the builder and manager must
 * be ready when they are passed in.
 */
package control.smart.expensemanager.ProcessShowers;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import control.smart.expensemanager.AppHelpers.AppLanguages;
import control.smart.expensemanager.Interfaces.IProcessShower;

/**
 * Reports backup progress through a notification, reusing notification id 1 so each update
 * replaces the previous one.
 */
public class AutoBackupShower implements IProcessShower {
    public static final int NotificationId = 1;

    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    public AutoBackupShower(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager)
    {
        this.mBuilder = mBuilder;
        this.mNotificationManager = mNotificationManager;
    }

    @Override
    public void InitShower() {

    }

    @Override
    public void ShowMessage(String aMessage, int counter) {
        // A counter of -1 means a text-only update; any other value is a position on a bar with a
        // fixed max of 8, so 3 shows three of eight.
        if(counter == -1) {
            mBuilder.setContentText(aMessage);
        } else
            mBuilder.setProgress(8, counter ,false);
        // Re-posting with the same id updates the shown notification in place.
        mNotificationManager.notify(NotificationId, mBuilder.build());
    }

    @Override
    public void CloseShower() {
        try {
            // An interrupt during this short pause is swallowed, and the success text is still
            // posted.
            Thread.sleep(100);
        } catch(InterruptedException ex) {}
        // A progress of 0 out of 0, not indeterminate, removes the bar and leaves only the success
        // text.
        mBuilder.setContentText(AppLanguages.Read("msg_success_backup")).setProgress(0,0,false);
        mNotificationManager.notify(NotificationId, mBuilder.build());
    }
}
