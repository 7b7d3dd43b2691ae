/*
 * Plain stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms.auth.api.signin):
 * the sign-in screen belongs to the Google Play services app, which these machines lack. Made by
 * GoogleSignIn.getClient. getSignInIntent names the sign-in activity of that app, which nothing
 * here declares: whoever runs the app answers the request with a result intent, read by
 * GoogleSignIn.getSignedInAccountFromIntent (see there for its extras).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public class GoogleSignInClient {
    /** The action of the real sign-in request. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The real sign-in activity, which lives in Google Play services and is declared by no one here. */
    static final String SIGN_IN_ACTIVITY = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";

    private final Context mContext;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
    }

    @NonNull
    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setClassName(mContext, SIGN_IN_ACTIVITY);
        return intent;
    }
}
