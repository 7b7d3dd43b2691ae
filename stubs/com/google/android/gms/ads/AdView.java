/*
 * Plain stand-in for the Google Mobile Ads AdView (com.google.android.gms.ads): the ads SDK needs
 * Google Play services and an ad server, which these machines lack. No ad is fetched: the view is
 * a placeholder the size of its AdSize (a banner: full width, 50dp) showing a small box marked
 * "Ad". loadAd "loads" at once: on the next turn of the main thread it calls the listener's
 * onAdLoaded (the listener set by then; the app sets it right after loadAd).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

public class AdView extends View {
    private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBox = new RectF();

    private AdSize mAdSize = AdSize.SMART_BANNER;
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
        mBoxPaint.setColor(0xFFFFF3C4);
        mBorderPaint.setColor(0xFFB08900);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(dp(1));
        mTextPaint.setColor(0xFF6D5500);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        setContentDescription("Ad");
    }

    public void setAdSize(AdSize adSize) {
        if (adSize != null) {
            mAdSize = adSize;
            requestLayout();
        }
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        if (mAdSize.getWidthDp() == AdSize.FULL_WIDTH && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            int wanted = Math.round(dp(mAdSize.getWidthDp() == AdSize.FULL_WIDTH ? 320 : mAdSize.getWidthDp()));
            width = resolveSize(wanted, widthMeasureSpec);
        }
        int height = resolveSize(Math.round(dp(mAdSize.getHeightDp())), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float boxHeight = Math.min(getHeight() - dp(8), dp(28));
        float boxWidth = Math.min(getWidth() - dp(8), dp(56));
        if (boxHeight <= 0 || boxWidth <= 0) {
            return;
        }
        float left = (getWidth() - boxWidth) / 2f;
        float top = (getHeight() - boxHeight) / 2f;
        mBox.set(left, top, left + boxWidth, top + boxHeight);
        canvas.drawRoundRect(mBox, dp(4), dp(4), mBoxPaint);
        canvas.drawRoundRect(mBox, dp(4), dp(4), mBorderPaint);
        canvas.drawText("Ad", mBox.centerX(),
                mBox.centerY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
