/*
 * Plain stand-in for GoogleAuthUtil (com.google.android.gms.auth): OAuth tokens come from the
 * Google Play services app, which these machines lack. Only the two calls google-api-client-android's
 * GoogleAccountCredential makes. getToken answers for the account kept by the stand-in
 * GoogleSignIn (getLastSignedInAccount) with the token "local-token-" + its e-mail address, for
 * any scope; for any other account name (or none) it throws GoogleAuthException. Tokens are
 * derived, not stored, so clearToken has nothing to clear.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String TAG = "GoogleAuthUtil";
    private static final String TOKEN_PREFIX = "local-token-";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || accountName == null || !accountName.equals(account.getEmail())) {
            throw new GoogleAuthException("No signed-in account named " + accountName);
        }
        return TOKEN_PREFIX + accountName;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        Log.d(TAG, "clearToken: tokens are not stored, nothing to clear");
    }
}
