/*
 * Plain stand-in for the Google Mobile Ads OnInitializationCompleteListener
 * (com.google.android.gms.ads.initialization): the ads SDK needs Google Play services, which
 * these machines lack. Called by the stand-in MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
