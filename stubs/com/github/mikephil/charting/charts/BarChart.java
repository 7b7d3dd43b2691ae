/*
 * Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts), a library no
 * registry serves. Written for this app: a View that draws the bars of its BarData (colour per
 * bar from the data set, value above each bar) over a horizontal axis, with the labels the x-axis
 * formatter gives at each label step. animateY grows the bars from zero over the given time.
 * Without data (or with no bars) it shows "No chart data available."
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This stub overrides no touch handling, so it ignores touch; MPAndroidChart's BarChart by default
 * highlights a tapped bar and lets the user drag and pinch to zoom.
 */
public class BarChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";
    /** Stops a tiny label step over a wide axis from drawing without end. */
    private static final int MAX_LABELS = 500;

    private final XAxis mXAxis = new XAxis();
    /**
     * Here it is only returned by getDescription and onDraw never draws it, whereas MPAndroidChart
     * by default draws the description text in the bottom right corner.
     */
    private final Description mDescription = new Description();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mValueFormat = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

    private BarData mData;
    /** Share of each bar's height drawn: 1 when no animation runs. */
    private float mPhaseY = 1f;
    private ValueAnimator mAnimator;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setColor(Color.GRAY);
        mAxisPaint.setStrokeWidth(dp(1));
        mLabelPaint.setColor(Color.DKGRAY);
        mLabelPaint.setTextSize(sp(11));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(Color.DKGRAY);
        mValuePaint.setTextSize(sp(10));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /**
     * Grows the bars from zero to full height over durationMillis, with the given easing. Runs on
     * the calling thread's looper (the UI thread).
     */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mPhaseY = 0f;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(Math.max(0, durationMillis));
        if (easing != null) {
            mAnimator.setInterpolator(easing);
        }
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(dp(250));
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws no legend and no y-axis labels or grid lines, which MPAndroidChart's BarChart
        // draws by default.
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f,
                    getHeight() / 2f - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2f, mLabelPaint);
            return;
        }

        float labelHeight = mLabelPaint.descent() - mLabelPaint.ascent();
        float valueHeight = mValuePaint.descent() - mValuePaint.ascent();
        boolean labelsAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        float left = getPaddingLeft() + dp(8);
        float right = getWidth() - getPaddingRight() - dp(8);
        float top = getPaddingTop() + dp(4) + valueHeight;
        float bottom = getHeight() - getPaddingBottom() - dp(4);
        if (labelsAtBottom) {
            bottom -= labelHeight + dp(4);
        } else {
            top += labelHeight + dp(4);
        }
        if (right <= left || bottom <= top) {
            return;
        }

        // x: every bar position plus half a bar on each side; the axis maximum, when set, is the
        // last slot.
        float halfBar = mData.getBarWidth() / 2f;
        float xMin = mData.getXMin();
        float xMax = mXAxis.isAxisMaxCustom() ? Math.max(mXAxis.getAxisMaximum(), xMin) : mData.getXMax();
        float rangeMin = xMin - halfBar;
        float rangeMax = xMax + halfBar;
        // y: always includes zero, so bars stand on (or hang from) the zero line.
        float yMin = Math.min(0f, mData.getYMin());
        float yMax = Math.max(0f, mData.getYMax());
        if (yMax - yMin <= 0f) {
            yMax = yMin + 1f;
        }

        float zeroY = toPixelY(0f, yMin, yMax, top, bottom);
        for (BarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                if (entry.getX() + halfBar < rangeMin || entry.getX() - halfBar > rangeMax) {
                    continue;
                }
                float barLeft = Math.max(left, toPixelX(entry.getX() - halfBar, rangeMin, rangeMax, left, right));
                float barRight = Math.min(right, toPixelX(entry.getX() + halfBar, rangeMin, rangeMax, left, right));
                float barTop = toPixelY(entry.getY() * mPhaseY, yMin, yMax, top, bottom);
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(barLeft, Math.min(barTop, zeroY), barRight, Math.max(barTop, zeroY), mBarPaint);

                float centerX = (barLeft + barRight) / 2f;
                String value = mValueFormat.format(entry.getY());
                if (entry.getY() >= 0) {
                    canvas.drawText(value, centerX, Math.min(barTop, zeroY) - dp(2) - mValuePaint.descent(), mValuePaint);
                } else {
                    canvas.drawText(value, centerX, Math.max(barTop, zeroY) + dp(2) - mValuePaint.ascent(), mValuePaint);
                }
            }
        }

        float axisY = labelsAtBottom ? bottom : top;
        canvas.drawLine(left, axisY, right, axisY, mAxisPaint);
        if (zeroY != axisY) {
            canvas.drawLine(left, zeroY, right, zeroY, mAxisPaint);
        }

        float step = mXAxis.isGranularityEnabled() && mXAxis.getGranularity() > 0f ? mXAxis.getGranularity() : 1f;
        float slotWidth = Math.max(dp(8), toPixelX(rangeMin + step, rangeMin, rangeMax, left, right) - left - dp(2));
        float labelBaseline = labelsAtBottom
                ? bottom + dp(4) - mLabelPaint.ascent()
                : top - dp(4) - mLabelPaint.descent();
        float first = (float) Math.ceil(rangeMin / step) * step;
        for (int n = 0; n < MAX_LABELS; n++) {
            float position = first + n * step;
            if (position > rangeMax) {
                break;
            }
            String label = mXAxis.getValueFormatter().getAxisLabel(position, mXAxis);
            if (label == null || label.length() == 0) {
                continue;
            }
            CharSequence shown = TextUtils.ellipsize(label, mLabelPaint, slotWidth, TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(),
                    toPixelX(position, rangeMin, rangeMax, left, right), labelBaseline, mLabelPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
            mPhaseY = 1f;
        }
        super.onDetachedFromWindow();
    }

    private static float toPixelX(float x, float rangeMin, float rangeMax, float left, float right) {
        return left + (x - rangeMin) / (rangeMax - rangeMin) * (right - left);
    }

    private static float toPixelY(float y, float yMin, float yMax, float top, float bottom) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
