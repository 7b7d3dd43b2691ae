/*
 * Plain stand-in for the Google Mobile Ads AdListener (com.google.android.gms.ads): the ads SDK
 * needs Google Play services, which these machines lack. The stand-in AdView calls onAdLoaded
 * after loadAd.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
