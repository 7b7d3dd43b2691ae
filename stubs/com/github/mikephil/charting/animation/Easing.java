/*
 * Stand-in for MPAndroidChart's Easing (com.github.mikephil.charting.animation), a library no
 * registry serves. Written for this app: it holds only the easing curve the app passes to
 * BarChart.animateY.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    /**
     * An easing curve: maps the elapsed fraction of an animation (0..1) to its progress (0..1).
     */
    public interface EasingFunction extends TimeInterpolator {
    }

    /**
     * Slow start, fast middle, slow end: half a cosine wave.
     */
    public static final EasingFunction EaseInOutSine = new EasingFunction() {
        @Override
        public float getInterpolation(float input) {
            return (float) (0.5 - 0.5 * Math.cos(Math.PI * input));
        }
    };

    private Easing() {
    }
}
