/*
 * Plain stand-in for GoogleApiClient (com.google.android.gms.common.api), whose real client needs
 * the Google Play services app, which these machines lack (the pom keeps the real
 * GoogleApiClient*.class off the class path). It never connects: the builder accepts the APIs,
 * the activity and the failure listener and keeps none of them, and the listener is never
 * called. The stand-in AppInvite API answers without a connection.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private GoogleApiClient() {
    }

    /** Told when a connection fails. The stand-in never connects, so it is never called. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    /**
     * Told when a connection is made or suspended; named by Api.AbstractClientBuilder, which the
     * stand-in AppInvite.API extends. Never called.
     */
    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {

        public Builder(@NonNull Context context) {
        }

        /** Nothing to manage: the client never connects, so it never needs disconnecting. */
        public Builder enableAutoManage(@NonNull FragmentActivity activity,
                                        @Nullable OnConnectionFailedListener unresolvedConnectionFailedListener) {
            return this;
        }

        /** The stand-in APIs answer without a connection, so nothing is kept. */
        public Builder addApi(@NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
