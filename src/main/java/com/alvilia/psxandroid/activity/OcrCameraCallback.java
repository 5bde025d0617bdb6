/*
 * On a rotation change, clears OcrActivity's layoutDone flag, lays the views out at once and
 * schedules another pass.
 */
package com.alvilia.psxandroid.activity;

import com.alvilia.psxandroid.OrientationListener;

/**
 * OcrActivity's listener of the display's rotation: a half turn (0 to 180 and back, or 90 to 270)
 * changes no configuration, so the screen is laid out again here; a quarter turn is left to
 * onConfigurationChanged.
 */
class OcrCameraCallback implements OrientationListener {

    private final OcrActivity activity;

    OcrCameraCallback(OcrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRotationChanged(int previousRotation, int currentRotation) {
        // With rotation values 0 to 3, a half turn differs by 2: 0 to 2 gives 2, and 3 to 1 gives
        // -2. A quarter turn such as 3 to 0 gives -3, whose Java remainder is -1, so it is
        // skipped.
        if (!activity.isFinishing() && (currentRotation - previousRotation) % 2 == 0) {
            activity.layoutDone = false;
            activity.viewSizeSetting2();
            activity.scheduleViewSizeSetting();
        }
    }
}
