/*
 * Stand-in for PatternLockView's listener interface (com.andrognito.patternlockview.listener), a
 * library no registry serves. Written for this app: what a PatternLockView reports while a finger
 * draws over its dots.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {

    /** The first dot of a new drawing was reached. */
    void onStarted();

    /** A dot was added; the list holds every dot so far, in drawing order. */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /** The finger was lifted after reaching at least one dot; the list is the whole drawing. */
    void onComplete(List<PatternLockView.Dot> pattern);

    /** A drawn pattern was removed (clearPattern, or a new touch replacing the shown one). */
    void onCleared();
}
