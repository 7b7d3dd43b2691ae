/*
 * Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting.data), a library no
 * registry serves. Written for this app: the data sets a BarChart draws, with their x and y
 * extents. Bars are 0.85 x-units wide.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps only the non-null data sets and rescans every entry on each extent call. With no entries
 * the extents are 0 here, where MPAndroidChart's ChartData returns its ±Float.MAX_VALUE starting
 * values; bar width stays 0.85.
 */
public class BarData {
    private final List<BarDataSet> mDataSets = new ArrayList<>();
    private final float mBarWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        if (dataSets != null) {
            for (BarDataSet set : Arrays.asList(dataSets)) {
                if (set != null) {
                    mDataSets.add(set);
                }
            }
        }
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public int getEntryCount() {
        int count = 0;
        for (BarDataSet set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (BarDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getX());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (BarDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getX());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (BarDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getY());
            }
        }
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
