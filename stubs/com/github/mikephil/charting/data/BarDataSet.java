/*
 * Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting.data), a library no
 * registry serves. Written for this app: a list of bars and the colours they are drawn in. Bar i
 * takes colour i modulo the number of colours. The chart draws no legend, so the label is not
 * kept.
 */
package com.github.mikephil.charting.data;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    /** Used until setColors is called. */
    private static final int DEFAULT_COLOR = 0xFF5C9CE6;

    private final List<BarEntry> mEntries;
    private int[] mColors = new int[]{DEFAULT_COLOR};

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries == null ? new ArrayList<BarEntry>() : new ArrayList<>(entries);
    }

    /**
     * colorResIds are colour resource ids (R.color.*), resolved through the given context.
     */
    public void setColors(int[] colorResIds, Context context) {
        if (colorResIds == null || colorResIds.length == 0) {
            mColors = new int[]{DEFAULT_COLOR};
            return;
        }
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(context, colorResIds[i]);
        }
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[Math.abs(index) % mColors.length];
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return mEntries.get(index);
    }
}
