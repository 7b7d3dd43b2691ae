/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting.components), a library
 * no registry serves. Written for this app, which only switches it off: the stand-in chart draws
 * no description text either way.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
