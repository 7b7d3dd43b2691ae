/*
 * Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter), a
 * library no registry serves. Written for this app: turns an axis position into the label drawn
 * there. Without an override the label is the number itself ("2", "2.5").
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class ValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }
}
