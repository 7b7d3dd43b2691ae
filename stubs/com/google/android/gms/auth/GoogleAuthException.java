/*
 * Plain stand-in for GoogleAuthException (com.google.android.gms.auth), part of the Google Play
 * services auth library, which these machines lack. google-api-client-android's
 * GoogleAccountCredential catches and wraps it; the stand-in GoogleAuthUtil throws it when the
 * token is asked for an account that is not the signed-in one.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
