/*
 * Receives the old and new rotation from OrientationHelper.refresh, only when they differ.
 */
package com.alvilia.psxandroid;

/** Told when the display's rotation (Surface.ROTATION_*) changes. */
public interface OrientationListener {
    void onRotationChanged(int previousRotation, int currentRotation);
}
