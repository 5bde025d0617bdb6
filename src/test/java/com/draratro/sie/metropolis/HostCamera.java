package com.draratro.sie.metropolis;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: Robolectric's, with a back camera (sensor turned 90 degrees, as a phone's is,
 * with a phone's preview sizes and focus modes) and the camera last opened kept, so the host can deliver its preview frames (Start's --frames,
 * the view mode's "frames").
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    static Camera last;

    private Camera.PreviewCallback pending;
    private boolean oneShot;

    static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        last = null;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    /** A phone camera's preview sizes (Robolectric's offers only 640x480 and 320x240) and focus modes. */
    @Implementation
    protected static Camera open(int id) {
        last = ShadowCamera.open(id);
        ShadowParameters parameters = Shadow.extract(last.getParameters());
        parameters.addSupportedPreviewSize(1280, 720);
        parameters.addSupportedPreviewSize(1920, 1080);
        parameters.setSupportedFocusModes("auto", "macro", "continuous-video", "continuous-picture");
        return last;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        pending = callback;
        oneShot = false;
    }

    /** Android hands a one-shot callback a single frame (Robolectric's keeps it). */
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        pending = callback;
        oneShot = true;
    }

    /** The camera's next frame, to the callback waiting for one; false if none waits. */
    boolean deliver(byte[] frame) {
        Camera.PreviewCallback callback = pending;
        if (callback == null || !isPreviewing()) {
            return false;
        }
        if (oneShot) {
            pending = null;
        }
        callback.onPreviewFrame(frame, last);
        return true;
    }
}
