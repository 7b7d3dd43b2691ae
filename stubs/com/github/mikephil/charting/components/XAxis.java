/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), a library no
 * registry serves. Written for this app: the horizontal axis, with its labels drawn below the bars
 * (BOTTOM) or above them (TOP, the default).
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
