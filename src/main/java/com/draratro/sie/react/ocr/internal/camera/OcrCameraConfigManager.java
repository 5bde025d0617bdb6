/*
 * Chooses a camera preview size for one of two OCR modes and turns the OCR rectangle and focus
 * preferences into Camera.Parameters. initFromCameraParameters must run first. It records the
 * display size and stores the chosen size in mCameraResolution, which setCameraFocusArea and
 * initCameraFocusMode both read. Sizes are kept in screen orientation: short side first in
 * portrait, long side first in landscape. The portrait flag read at construction decides every
 * axis swap. The OCR frame is a fixed 410x58 base scaled by a settable ratio, and voucher mode
 * bases its preview search on that scaled width.
 */
package com.draratro.sie.react.ocr.internal.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.sie.react.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class OcrCameraConfigManager {

    /**
     * Base OCR frame size in camera pixels, before getCameraRealOcrPx scales it by
     * mOcrFramePxZoomRatio.
     */
    public static final int ORG_OCR_FRAME_WIDTH_PX = 410;
    public static final int ORG_OCR_FRAME_HEIGHT_PX = 58;
    private static final String TAG = "OcrCameraConfigManager";
    /**
     * Set only in the constructor from the resource configuration and never re-read, so a later
     * rotation is not reflected here.
     */
    private boolean mIsPortrait = true;
    private final Context mContext;

    /**
     * Chosen preview size in screen orientation (in portrait, x is the shorter side). It is null
     * until initFromCameraParameters runs, and voucher selection leaves it null when no size
     * qualifies.
     */
    private Point mCameraResolution = null;
    private Point mScreenResolution = null;

    /**
     * Multiplies the base OCR frame into camera pixels; it stays 1.0 unless setOcrFramePxZoomRatio
     * is called.
     */
    private float mOcrFramePxZoomRatio = 1.0f;

    Mode mMode;

    /**
     * Height over width of the base frame, 58 / 410 ≈ 0.141; without the float cast, integer
     * division would give 0.
     */
    public static float getOcrAspectRatio() {
        return (float) ORG_OCR_FRAME_HEIGHT_PX / ORG_OCR_FRAME_WIDTH_PX;
    }

    public enum Mode {

        VOUCHER_CODE,
        SIGNIN_CODE,
    }

    public void setOcrFramePxZoomRatio(final float ocrFramePxZoomRatio) {
        LogUtils.d(TAG, "Na: setOcrFramePxZoomRatio " + ocrFramePxZoomRatio);
        mOcrFramePxZoomRatio = ocrFramePxZoomRatio;
    }

    /**
     * Each scaled side is rounded on its own; a ratio of 1.5 gives 615 x 87.
     */
    public Point getCameraRealOcrPx() {
        final int cameraRealOcrWidth = Math.round(ORG_OCR_FRAME_WIDTH_PX * mOcrFramePxZoomRatio);
        final int cameraRealOcrHeight = Math.round(ORG_OCR_FRAME_HEIGHT_PX * mOcrFramePxZoomRatio);
        return new Point(cameraRealOcrWidth, cameraRealOcrHeight);
    }

    OcrCameraConfigManager(final Context context) {
        this.mContext = context;
        final Configuration configuration = context.getResources().getConfiguration();
        mIsPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
    }

    /**
     * Stores the mode, then picks the preview size: voucher mode tests the OCR frame width, and
     * any other mode tests the display size read from Display.getSize.
     */
    void initFromCameraParameters(Camera camera, Mode mode) {
        mMode = mode;

        Camera.Parameters parameters = camera.getParameters();
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point theScreenResolution = new Point();
        display.getSize(theScreenResolution);
        int theScreenResolutionX = theScreenResolution.x;
        int theScreenResolutionY = theScreenResolution.y;
        mScreenResolution = new Point(theScreenResolutionX, theScreenResolutionY);

        if (mMode == Mode.VOUCHER_CODE) {
            mCameraResolution = findBestVoucherPreviewSize(parameters, mScreenResolution);
        } else {
            mCameraResolution = findBestSigninCodePreviewSize(parameters, mScreenResolution);
        }


        LogUtils.i(TAG, "Screen resolution: " + mScreenResolution + " Camera resolution: " +
                mCameraResolution + " FocusAreas" + parameters.getMaxNumFocusAreas());

    }

    /**
     * Maps the OCR rectangle from preview pixels into the -1000..1000 space of Camera.Area, using
     * v * 2000 / size - 1000 with integer division. Nothing happens on cameras that report no
     * focus areas, and a rejected setParameters is only logged.
     */
    void setCameraFocusArea(final Camera camera, final Rect cameraRect) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            Rect area = new Rect();
            // Portrait swaps the axes: the rect's top and bottom are divided by
            // mCameraResolution.y (the long side) and become the area's left and right. Example:
            // top 909 with resolution y 1920 gives 909 * 2000 / 1920 - 1000 = -54.
            if(isPortrait()){
                area.set(cameraRect.top * 2000 / mCameraResolution.y - 1000,
                        cameraRect.left * 2000 / mCameraResolution.x - 1000,
                        cameraRect.bottom * 2000 / mCameraResolution.y - 1000,
                        cameraRect.right * 2000 / mCameraResolution.x - 1000);
            }else{
                area.set(cameraRect.left * 2000 / mCameraResolution.x - 1000,
                        cameraRect.top * 2000 / mCameraResolution.y - 1000,
                        cameraRect.right * 2000 / mCameraResolution.x - 1000,
                        cameraRect.bottom * 2000 / mCameraResolution.y - 1000);
            }

            // 1000 is the top of the 1..1000 weight range that Camera.Area accepts.
            focusAreas.add(new Camera.Area(area, 1000));
            parameters.setFocusAreas(focusAreas);
            try {
                camera.setParameters(parameters);
            } catch (RuntimeException ex) {
                LogUtils.w(TAG, "Unexpected exception while setParameters: " + ex);
            }
        }
    }

    /**
     * Applies a focus mode only when the camera lists it as supported; an unsupported mode is
     * ignored without error. Parameters are re-read and written only if the current mode differs,
     * so repeating the same mode skips setParameters.
     */
    void setCameraFocusMode(final Camera camera, final String targetFocusMode) {
        if (camera == null) {
            LogUtils.e(TAG, "camera is null");
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            LogUtils.e(TAG, "No camera parameters");
            return;
        }

        // On devices whose Build.BRAND contains the brand string checked here, the two continuous
        // modes return without any change, except for models matching the regex. Other modes go on
        // as usual.
        if (Build.BRAND.toLowerCase(Locale.ENGLISH).contains("samsung")) {
            if (!Build.MODEL.toLowerCase(Locale.ENGLISH).matches("^sm-g920.*")) { //sm-g920*は例外
                if (targetFocusMode.equals("continuous-picture") || targetFocusMode.equals("continuous-video")) {
                    return;
                }
            }
        }

        String finalFocusMode = targetFocusMode;
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Only macro has a fallback. A camera listing [auto, continuous-video] gets auto for a
        // macro request, while an unsupported continuous-picture request changes nothing.
        if (finalFocusMode.equals("macro") && !supportedFocusModes.contains(finalFocusMode)) {
            finalFocusMode = "auto";
        }
        if (supportedFocusModes.contains(finalFocusMode)) {

            Camera.Parameters pram = camera.getParameters();
            if (pram == null) {
                LogUtils.e(TAG, "No camera parameters");
                return;
            }

            if (!pram.getFocusMode().equals(finalFocusMode)) {
                pram.setFocusMode(finalFocusMode);
                try {
                    LogUtils.i(TAG, "camera.setParameters(" + finalFocusMode + ")");
                    camera.setParameters(pram);
                } catch (RuntimeException ex) {
                    LogUtils.w(TAG, "Unexpected exception while setParameters: " + ex);
                }
            }
        }
    }

    /**
     * Requests macro focus, then writes the chosen preview size. Both branches pass the longer
     * side as the width, undoing the screen-oriented swap made during selection. Any exception is
     * caught and logged, so a failed write never reaches the caller.
     */
    void initCameraFocusMode(final Camera camera) {
        LogUtils.d(TAG, "setCameraFocusMode");
        try {
            setCameraFocusMode(camera, "macro");

            Camera.Parameters param = camera.getParameters();
            if (isPortrait()) {
                param.setPreviewSize(mCameraResolution.y, mCameraResolution.x);
            } else {
                param.setPreviewSize(mCameraResolution.x, mCameraResolution.y);
            }
            camera.setParameters(param);

        } catch (Exception e) {
            LogUtils.e(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    Point getCameraResolution() {
        return mCameraResolution;
    }

    /**
     * Sorts a copy of the supported sizes, largest pixel count first. It returns the first size
     * whose tested side is at least 1.5 times the scaled OCR width, which is the largest
     * qualifying size, or null if none qualifies. The screen size is only logged.
     */
    private Point findBestVoucherPreviewSize(final Camera.Parameters parameters, final Point screenResolution) {

        List<Camera.Size> supportedPreviewSizes = new ArrayList<>(parameters.getSupportedPreviewSizes());
        //1.大きい順に並びかえる
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            // Orders by width * height, largest first. Equal areas such as 1200x800 and 1600x600
            // keep their list order, because Collections.sort is stable.
            @Override
            public int compare(Camera.Size s1, Camera.Size s2) {
                int s1Pixel = s1.width * s1.height;
                int s2Pixel = s2.width * s2.height;
                if (s2Pixel < s1Pixel) {
                    return -1;
                }
                if (s2Pixel > s1Pixel) {
                    return 1;
                }

                return 0;
            }
        });

        StringBuilder previewSizesString = new StringBuilder();
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            previewSizesString.append(supportedPreviewSize.width + "x" + supportedPreviewSize.height
                    + " ");
        }

        LogUtils.i(TAG, "Na: Supported preview size: " + previewSizesString + " [screenResolution" + screenResolution + "]");

        Point bestSize = null;
        //2.OCR枠幅の1.5倍以上となる条件
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {

            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;

            // Portrait tests the height and landscape tests the width. OcrCameraManager builds a
            // new config on each open() and sets the ratio only after selection, so here the ratio
            // is 1.0 and the limit is 410 * 3 / 2 = 615.
            if (isPortrait()) {//portraitならswitch
                if (realHeight < (getCameraRealOcrPx().x * 3 / 2)) {
                    continue;
                }
            } else {
                if (realWidth < (getCameraRealOcrPx().x * 3 / 2)) {
                    continue;
                }
            }
            // Reorients the match to the screen: (short, long) in portrait, (long, short) in
            // landscape, so 1920x1080 becomes (1080, 1920) in portrait.
            if (isPortrait()) { //portraitならswitch
                bestSize = new Point(Math.min(realWidth, realHeight), Math.max(realWidth, realHeight));
            } else {
                bestSize = new Point(Math.max(realWidth, realHeight), Math.min(realWidth, realHeight));
            }

            LogUtils.i(TAG, "Na: Found BestVoucherPreviewSize: " + bestSize);
            return bestSize;
        }
        LogUtils.e(TAG, "Na: No suitable preview size");
        return null;
    }

    /**
     * Sorts a copy of the sizes smallest first and returns the first one that covers the display
     * in both directions, which is the smallest covering size. If none covers it, the largest size
     * by pixel count is returned, so a non-empty list never yields null.
     */
    private Point findBestSigninCodePreviewSize(final Camera.Parameters parameters, final Point screenResolution) {

        List<Camera.Size> supportedPreviewSizes = new ArrayList<>(parameters.getSupportedPreviewSizes());
        //1.小さい順に並びかえる
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2) {
                int s1Pixel = s1.width * s1.height;
                int s2Pixel = s2.width * s2.height;
                if (s1Pixel < s2Pixel) {
                    return -1;
                }
                if (s1Pixel > s2Pixel) {
                    return 1;
                }
                return 0;
            }
        });

        StringBuilder previewSizesString = new StringBuilder();
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            previewSizesString.append(supportedPreviewSize.width + "x" + supportedPreviewSize.height
                    + " ");
        }

        LogUtils.i(TAG, "Na: Supported preview size: " + previewSizesString + " [screenResolution" + screenResolution + "]");

        Point bestSize = null;
        //2.画面サイズ以上となる条件
        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {

            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;

            if (isPortrait()) {//portraitならswitch
                // Portrait compares swapped sides: the height against the screen width and the
                // width against the screen height. On a 1080x1920 display, 1280x720 fails (720 <
                // 1080) and 1920x1080 passes, giving (1080, 1920).
                if (realHeight < mScreenResolution.x || realWidth < mScreenResolution.y) {
                    continue;
                }
            } else {
                if (realWidth < mScreenResolution.x || realHeight < mScreenResolution.y) {
                    continue;
                }
            }
            if (isPortrait()) { //portraitならswitch
                bestSize = new Point(Math.min(realWidth, realHeight), Math.max(realWidth, realHeight));
            } else {
                bestSize = new Point(Math.max(realWidth, realHeight), Math.min(realWidth, realHeight));
            }

            LogUtils.i(TAG, "Na: Found BestSigninCodePreviewSize: " + bestSize);
            return bestSize;
        }

        // The ascending sort puts the largest pixel count last.
        Camera.Size maxPictureSize = supportedPreviewSizes.get(supportedPreviewSizes.size() - 1);
        int realWidth = maxPictureSize.width;
        int realHeight = maxPictureSize.height;
        if (isPortrait()) { //portraitならswitch
            bestSize = new Point(Math.min(realWidth, realHeight), Math.max(realWidth, realHeight));
        } else {
            bestSize = new Point(Math.max(realWidth, realHeight), Math.min(realWidth, realHeight));
        }

        LogUtils.w(TAG, "Na: No suitable preview size, return largest preview size" + bestSize);
        return bestSize;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }
}
