package com.draratro.sie.metropolis;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: Robolectric's, with a back camera (sensor turned 90 degrees, as a phone's is)
 * and the camera last opened kept, so the host can deliver its preview frames (Start's --frames,
 * the view mode's "frames").
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    static Camera last;

    static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        last = null;
    }

    @Implementation
    protected static Camera open() {
        return last = ShadowCamera.open();
    }

    @Implementation
    protected static Camera open(int id) {
        return last = ShadowCamera.open(id);
    }
}
