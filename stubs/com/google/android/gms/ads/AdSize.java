/*
 * Plain stand-in for the Google Mobile Ads AdSize (com.google.android.gms.ads): the ads SDK needs
 * Google Play services, which these machines lack. Only the size the app asks for: SMART_BANNER,
 * the full width of the screen by 50dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    /** Width or height that fills the available space. */
    static final int FULL_WIDTH = -1;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

    private final int mWidthDp;
    private final int mHeightDp;

    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    int getWidthDp() {
        return mWidthDp;
    }

    int getHeightDp() {
        return mHeightDp;
    }
}
