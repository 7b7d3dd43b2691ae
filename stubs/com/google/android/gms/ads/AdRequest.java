/*
 * Plain stand-in for the Google Mobile Ads AdRequest (com.google.android.gms.ads): the ads SDK
 * needs Google Play services and an ad server, which these machines lack. There is no server to
 * send a request to, so the test device ids are accepted and not used.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
