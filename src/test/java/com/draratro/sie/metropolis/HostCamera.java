/*
 * Robolectric shadow of Camera for tests that need preview frames. install registers a back camera
 * at index 0 with a 90-degree sensor, clears last and reads the code system property. open records
 * each opened camera in last and adds phone-like preview sizes and focus modes. The preview
 * callback setters keep the callback in pending, and deliver hands it a frame such as one built by
 * frame, dropping a one-shot callback after one frame.
 */
package com.draratro.sie.metropolis;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera: Robolectric's, with a back camera (sensor turned 90 degrees, as a phone's is,
 * with a phone's preview sizes and focus modes) and the camera last opened kept, so the host can deliver its preview frames (Start's --frames,
 * the view mode's "frames"): a blank page, or a card printed with a code (Start's --code, the view mode's "code").
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    /**
     * Static, so shared by every shadow: deliver passes this camera to the callback, whichever
     * shadow delivers.
     */
    static Camera last;
    /** The code on the card held in front of the camera ("" for none). */
    static String code;

    private Camera.PreviewCallback pending;
    private boolean oneShot;

    static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        last = null;
        // Read from the system property "code"; without it the frames are blank.
        code = System.getProperty("code", "");
    }

    /**
     * A frame in the camera's preview format (NV21, Android's default: the luminance row by row, then the colour at
     * half size) of a blank grey page; with a code, a light card in its middle with the code printed dark on it, upright
     * on a portrait screen, so turned 90 degrees on the sensor.
     */
    static byte[] frame(int width, int height) {
        // NV21 needs width*height luma bytes plus half as many for colour; 1280x720 gives 921600 +
        // 460800 = 1382400 bytes. 0x80 everywhere is mid-grey with neutral colour.
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0x80);
        if (code.isEmpty()) {
            return nv21;
        }
        // The page as the portrait screen shows it, height x width.
        java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(height, width, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
        java.awt.Graphics2D g = page.createGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, height, width);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Text height scales with the frame; at 720 the font is 720/30 = 24 points.
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, height / 30));
        int w = g.getFontMetrics().stringWidth(code);
        int h = g.getFontMetrics().getAscent();
        g.setColor(new java.awt.Color(0xf0f0f0));
        // The card is the text width plus one ascent on each side, and three ascents tall, centred
        // on the page.
        g.fillRect((height - w) / 2 - h, (width - 3 * h) / 2, w + 2 * h, 3 * h);
        g.setColor(new java.awt.Color(0x202020));
        // The baseline at (width + h) / 2 puts the text's ascent in the vertical middle of the
        // card.
        g.drawString(code, (height - w) / 2, (width + h) / 2);
        g.dispose();
        java.awt.image.Raster pixels = page.getRaster();
        // Only the luma rows are written, so the colour bytes stay neutral. Sensor pixel (x, y)
        // takes the page pixel at column height-1-y and row x, so sensor row 0 is the page's
        // rightmost column.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) pixels.getSample(height - 1 - y, x, 0);
            }
        }
        return nv21;
    }

    @Implementation
    protected static Camera open() {
        // The no-argument open is the back camera that install registered at index 0.
        return open(0);
    }

    /** A phone camera's preview sizes (Robolectric's offers only 640x480 and 320x240) and focus modes. */
    @Implementation
    protected static Camera open(int id) {
        last = ShadowCamera.open(id);
        // The added sizes and focus modes go onto the parameters shadow of the opened camera.
        ShadowParameters parameters = Shadow.extract(last.getParameters());
        parameters.addSupportedPreviewSize(1280, 720);
        parameters.addSupportedPreviewSize(1920, 1080);
        parameters.setSupportedFocusModes("auto", "macro", "continuous-video", "continuous-picture");
        return last;
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        pending = callback;
        // A repeating callback clears oneShot, so it stays in place after each frame.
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
        // isPreviewing is ShadowCamera's state, so frames are only accepted between startPreview
        // and stopPreview.
        if (callback == null || !isPreviewing()) {
            return false;
        }
        // The one-shot callback is cleared before it runs, so a callback that registers again from
        // onPreviewFrame keeps its new registration.
        if (oneShot) {
            pending = null;
        }
        callback.onPreviewFrame(frame, last);
        return true;
    }
}
