/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components), a library no
 * registry serves. Written for this app: the axis settings the app sets (maximum, label step,
 * label formatter), read by the stand-in BarChart when it draws.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private float mAxisMaximum;
    private boolean mAxisMaxCustom = false;
    private float mGranularity = 1f;
    private boolean mGranularityEnabled = false;
    private ValueFormatter mValueFormatter;

    /**
     * The highest x position the axis has a slot for; the chart leaves half a bar of room beyond
     * it, so a bar at that position is drawn whole.
     */
    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
        mAxisMaxCustom = true;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public boolean isAxisMaxCustom() {
        return mAxisMaxCustom;
    }

    /**
     * The distance between two labels; it only applies when granularity is enabled, otherwise
     * labels sit on every whole number.
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * Never null: without a formatter set, labels are the positions as numbers.
     */
    public ValueFormatter getValueFormatter() {
        if (mValueFormatter == null) {
            mValueFormatter = new ValueFormatter() {
            };
        }
        return mValueFormatter;
    }
}
