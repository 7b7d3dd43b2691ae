/*
 * Plain stand-in for the Google Mobile Ads InitializationStatus
 * (com.google.android.gms.ads.initialization): the ads SDK needs Google Play services, which these
 * machines lack. The app only receives it; it holds nothing (there are no ad adapters).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
