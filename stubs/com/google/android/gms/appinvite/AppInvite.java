/*
 * Plain stand-in for App Invites' AppInvite (com.google.android.gms.appinvite): app invites need
 * the Google Play services app, which these machines lack (with it missing, the real callback
 * never fires). API is a real basement Api whose client cannot be built; AppInviteApi.getInvitation
 * gives a real PendingResult whose result is ready at once: status CommonStatusCodes.ERROR,
 * "No invitation", and no invitation intent. setResultCallback delivers it on the calling
 * thread's looper (the main looper when the thread has none), after the current message.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.concurrent.TimeUnit;

public final class AppInvite {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("AppInvite.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                              GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    throw new UnsupportedOperationException("App invites need Google Play services, which this machine lacks");
                }
            },
            new Api.ClientKey<Api.Client>());

    public static final AppInviteApi AppInviteApi = new AppInviteApi() {
        @Override
        public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity currentActivity,
                                                                      boolean launchDeepLink) {
            return new NoInvitationPendingResult();
        }
    };

    private AppInvite() {
    }

    /** A result that is ready at once and says there is no invitation. */
    private static final class NoInvitationPendingResult extends PendingResult<AppInviteInvitationResult> {
        private final AppInviteInvitationResult mResult = new AppInviteInvitationResult() {
            private final Status mStatus = new Status(CommonStatusCodes.ERROR, "No invitation");

            @Override
            public Intent getInvitationIntent() {
                return null;
            }

            @Override
            public Status getStatus() {
                return mStatus;
            }
        };
        private volatile boolean mCanceled = false;

        @NonNull
        @Override
        public AppInviteInvitationResult await() {
            return mResult;
        }

        @NonNull
        @Override
        public AppInviteInvitationResult await(long time, @NonNull TimeUnit units) {
            return mResult;
        }

        @Override
        public void cancel() {
            mCanceled = true;
        }

        @Override
        public boolean isCanceled() {
            return mCanceled;
        }

        @Override
        public void setResultCallback(@NonNull final ResultCallback<? super AppInviteInvitationResult> callback) {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (!mCanceled) {
                        callback.onResult(mResult);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(@NonNull ResultCallback<? super AppInviteInvitationResult> callback,
                                      long maxTime, @NonNull TimeUnit timeUnit) {
            setResultCallback(callback);
        }
    }
}
