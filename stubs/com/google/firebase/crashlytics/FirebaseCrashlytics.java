/*
 * Plain stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), which cannot start
 * here: it needs the maker's Firebase project keys and a build id. Recorded exceptions are written
 * to the log (tag "FirebaseCrashlytics", level warning, with the stack trace); nothing is sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with a null Throwable; ignored");
            return;
        }
        Log.w(TAG, "Recorded exception", throwable);
    }
}
