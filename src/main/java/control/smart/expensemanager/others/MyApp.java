package control.smart.expensemanager.others;

import android.app.Application;
import android.content.Context;

/**
 * The application class (android:name=".others.MyApp" in the manifest). It keeps the application
 * context in a static field, so code without an Activity at hand (settings, database helpers, the
 * alarm receiver and the widget) can still reach assets and the database.
 */
public class MyApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
