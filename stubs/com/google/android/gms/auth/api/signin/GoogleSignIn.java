/*
 * Plain stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms.auth.api.signin): the
 * sign-in screen and the account store belong to the Google Play services app, which these
 * machines lack. GoogleSignInAccount and GoogleSignInOptions are the real basement classes.
 *
 * The sign-in screen is the host's: GoogleSignInClient.getSignInIntent names an activity no one
 * declares, and whoever runs the app answers that request (startActivityForResult) with
 * RESULT_OK and a result intent carrying the account as String extras:
 *   "email"        the account's e-mail address (required: without it the sign-in failed);
 *   "displayName"  the user's name (optional);
 *   "id"           the account id (optional; the e-mail address when absent).
 * getSignedInAccountFromIntent turns those extras into a GoogleSignInAccount (account type
 * "com.google", so getAccount() is an android.accounts.Account named by the e-mail address) and
 * keeps it as the last signed-in account, in the SharedPreferences "google_sign_in_standin" of the
 * application that called getClient, so getLastSignedInAccount(context) finds it, also after a
 * restart. With no intent, or no "email" extra, the task fails with an ApiException of status
 * 12501 (sign-in cancelled) and the kept account stays as it was.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public final class GoogleSignIn {
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final String EXTRA_ID = "id";

    private static final String PREFS_NAME = "google_sign_in_standin";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_ID = "id";

    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;
    /** The GoogleSignInAccount parcel version the basement class writes. */
    private static final int ACCOUNT_VERSION = 3;

    /** The application whose sign-in request is answered next: the one that last called getClient. */
    private static Context sApplicationContext;

    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Activity activity, @NonNull GoogleSignInOptions options) {
        sApplicationContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    /** The account kept by the last successful getSignedInAccountFromIntent, or null. */
    @Nullable
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String email = preferences.getString(KEY_EMAIL, null);
        if (email == null) {
            return null;
        }
        return newAccount(preferences.getString(KEY_ID, email), email,
                preferences.getString(KEY_DISPLAY_NAME, null));
    }

    @NonNull
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.length() == 0) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled: no account in the result")));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null || id.length() == 0) {
            id = email;
        }
        String displayName = data.getStringExtra(EXTRA_DISPLAY_NAME);
        if (sApplicationContext != null) {
            sApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_EMAIL, email)
                    .putString(KEY_ID, id)
                    .putString(KEY_DISPLAY_NAME, displayName)
                    .commit();
        }
        return Tasks.forResult(newAccount(id, email, displayName));
    }

    /** A basement GoogleSignInAccount that never expires and has no tokens or granted scopes. */
    private static GoogleSignInAccount newAccount(String id, String email, String displayName) {
        return new GoogleSignInAccount(ACCOUNT_VERSION, id, null, email, displayName, null, null,
                Long.MAX_VALUE / 1000L, id, new ArrayList<Scope>(), null, null);
    }
}
