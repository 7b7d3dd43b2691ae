/*
 * Plain stand-in for UserRecoverableAuthException (com.google.android.gms.auth), part of the
 * Google Play services auth library, which these machines lack. google-api-client-android's
 * GoogleAccountCredential catches it and reads getIntent; the stand-in GoogleAuthUtil never
 * throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** A copy of the intent that lets the user fix the problem, or null. */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
