/*
 * Posted work for OcrActivity that reads the activity's window, context, window manager and
 * preferences, and always ends by asking the activity to lay the screen out again.
 */
package com.alvilia.psxandroid.activity;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Surface;

import com.alvilia.psxandroid.util.DeviceUtil;

/**
 * Runs on the decor view once the window is laid out: stores the window's visible frame for the
 * orientation (kept only when its shape fits the orientation, so a frame measured mid-rotation is
 * dropped), where OcrActivity's layout reads it, and lays the screen out again from it.
 */
class ViewSizeTask implements Runnable {

    private final OcrActivity activity;

    ViewSizeTask(OcrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        int rotation = DeviceUtil.getDeviceRotation(activity.context, activity.windowManager.getDefaultDisplay().getRotation());
        SharedPreferences.Editor editor = activity.preferences.edit();
        // Rotations 0 and 180 count as portrait and the others as landscape, using DeviceUtil's
        // device rotation derived from the display's rotation.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            editor.putInt("visibleDispRectPortWidth", visible.width());
            editor.putInt("visibleDispRectPortHeight", visible.height());
            // The puts are committed only when the frame is at least as tall as it is wide, so a
            // 1920x1080 frame seen in portrait leaves the earlier saved values in place.
            if (visible.height() >= visible.width()) {
                editor.commit();
            }
        } else {
            editor.putInt("visibleDispRectLandWidth", visible.width());
            editor.putInt("visibleDispRectLandHeight", visible.height());
            // A square frame passes this check and the portrait one alike.
            if (visible.width() >= visible.height()) {
                editor.commit();
            }
        }
        // The flag is reset and the new layout pass is requested whether or not the frame was
        // committed.
        activity.layoutDone = false;
        activity.viewSizeSetting2();
    }
}
