/*
 * Stand-in for PatternLockView's PatternLockUtils (com.andrognito.patternlockview.utils), a
 * library no registry serves. Written for this app: turns a drawn pattern into the string the app
 * stores as its password.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    private PatternLockUtils() {
    }

    /**
     * The dot ids (row * 3 + column, so 0..8 from top left to bottom right) in drawing order, as
     * digits: top row left to right, then down the right column, gives "01258". An empty or null
     * pattern gives "".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            result.append(dot.getId());
        }
        return result.toString();
    }
}
