/*
 * Plain stand-in for GooglePlayServicesAvailabilityException (com.google.android.gms.auth), part
 * of the Google Play services auth library, which these machines lack. google-api-client-android's
 * GoogleAccountCredential catches it and reads getConnectionStatusCode; the stand-in
 * GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
