/*
 * Turns one camera preview frame into the luminance pixels of the OCR rectangle and posts them to
 * a Handler. OcrCameraManager installs it as a one-shot callback after calling setHandler.
 * onPreviewFrame copies the manager's OCR rect, widens it by 5 pixels within the frame, and crops
 * the Y plane (the first width*height bytes of a YUV420SP frame), rotating it for portrait. The
 * message carries the widened width and height in arg1 and arg2 and the int array as obj.
 */
package com.draratro.sie.react.ocr.internal.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.draratro.sie.react.util.LogUtils;

final class OcrPreviewCallback implements Camera.PreviewCallback {

    private static final String TAG = "OcrPreviewCallback";
    /**
     * When null, frames are logged and dropped.
     */
    private Handler mPreviewHandler;
    private int mPreviewMessage;
    private OcrCameraManager mCameraManager;

    public OcrPreviewCallback(final OcrCameraManager cameraManager) {
        this.mCameraManager = cameraManager;
    }

    void setHandler(final Handler previewHandler, final int previewMessage) {
        this.mPreviewHandler = previewHandler;
        this.mPreviewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {

        try {
            int theWidth = camera.getParameters().getPreviewSize().width;
            int theHeight = camera.getParameters().getPreviewSize().height;

            LogUtils.d(TAG, "onPreviewFrame " + data.length + "byte, w=" + theWidth + ",h=" + theHeight);

            // Read once into a local, so the check and the send use the same handler even if
            // setHandler runs in between.
            Handler thePreviewHandler = mPreviewHandler;
            if (thePreviewHandler != null) {
                Rect theCameraRect = new Rect();
                // A copy, so widening it leaves the manager's rectangle unchanged.
                theCameraRect.set(mCameraManager.getCameraOcrRect());
                int[] theYuvData = null;

                if (mCameraManager.isPortrait()) {
                    theYuvData = getYUV420SpPixelsPortrait(data, theWidth, theHeight, theCameraRect);
                } else {
                    theYuvData = getYUV420SpPixelsLandscape(data, theWidth, theHeight, theCameraRect);
                }
                // arg1 is the row length (the widened width) and arg2 is the row count, matching
                // the array layout.
                Message theMessage = thePreviewHandler.obtainMessage(mPreviewMessage, theCameraRect.width(),
                        theCameraRect.height(), theYuvData);
                theMessage.sendToTarget();
            } else {
                LogUtils.e(TAG, "previewHandler is null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * ROIを上下左右にdeltaだけ広げ、フレーム内に収める。
     *
     * @param rect  広げる長方形（結果で上書きされる）
     * @param theWidth   Previewのフレーム（長方形）幅
     * @param theHeight   Previewのフレーム（長方形）高さ
     * @param delta ROIの上下左右に広げる幅
     */
    public static void getWiderRect(final Rect rect, final int theWidth, final int theHeight, final int delta) {
        Rect theRealRect = new Rect();

        // Right and bottom are capped at width-1 and height-1. Example: (2, 10, 100, 50) in a
        // 640x480 frame with delta 5 becomes (0, 5, 105, 55).
        theRealRect.left = Math.max(rect.left - delta, 0);
        theRealRect.right = Math.min(rect.right + delta, theWidth - 1);
        theRealRect.top = Math.max(rect.top - delta, 0);
        theRealRect.bottom = Math.min(rect.bottom + delta, theHeight - 1);

        LogUtils.i(TAG, "l:" + rect.left + ",r:" + rect.right + ",t:" + rect.top + ",b:" + rect.bottom
                + ",w:" + rect.width() + ",h:" + rect.height());

        rect.set(theRealRect);
        LogUtils.i(TAG, "l:" + rect.left + ",r:" + rect.right + ",t:" + rect.top + ",b:" + rect.bottom
                + ",w:" + rect.width() + ",h:" + rect.height());
    }

    /**
     * フレーム内からROIを切り出す。<br>
     * 縦横逆さまになるので、右上が基点になる。
     *
     * @param yuvData 入力のデータ
     * @param theWidth フレーム幅
     * @param theHeight フレーム高さ
     * @param rect 切り出し範囲の長方形（広げた範囲で上書きされる）
     * @return 切り出した輝度値（16を引き、0未満は0）
     */
    public static int[] getYUV420SpPixelsPortrait(final byte[] yuvData, final int theWidth, final int theHeight, final Rect rect) {

        // Frame width and height are passed swapped, because the rect is in portrait coordinates,
        // where its x runs along the frame's height.
        getWiderRect(rect, theHeight, theWidth, 5);
        final int pixelNum = rect.width() * rect.height();

        final int dataW = theWidth;
        final int dataH = theHeight;
        int[] pixelArray = new int[pixelNum];
        int c = 0;
        // Each output row is one frame column x. The inner loop walks frame rows from dataH-1-left
        // down to just above dataH-1-right, which rotates the image. Example: dataH 480, left 100
        // and right 200 read rows 379 down to 280, 100 pixels per row.
        for (int x = rect.top; x < rect.bottom; x++) {
            for (int y = dataH - 1 - rect.left, ny = dataH - 1 - rect.right; y > ny; y--) {
                // Subtracting 16 moves video-range luma so its black level becomes 0, and anything
                // darker is clamped to 0.
                final int v = ((yuvData[(dataW * y) + x] & 0xff) - 16);
                pixelArray[c] = Math.max(v, 0);
                c++;
            }
        }
        return pixelArray;
    }

    /*
     *  PreviewFrameから、矩形範囲内のPixelデータを抽出（rectは広げた範囲で上書きされる）
     */

    public static int[] getYUV420SpPixelsLandscape(byte[] yuvData, int theWidth, int theHeight, Rect rect) {

        getWiderRect(rect, theWidth, theHeight, 5);
        final int pixelNum = rect.width() * rect.height();

        final int dataW = theWidth;
        int[] pixelArray = new int[pixelNum];
        int c = 0;
        // A plain row-major crop, where x indexes frame rows and y indexes columns.
        for (int x = rect.top; x < rect.bottom; x++) {
            for (int y = rect.left; y < rect.right; y++) {
                final int v = ((yuvData[(dataW * x) + y] & 0xff) - 16);
                pixelArray[c] = Math.max(v, 0);
                c++;
            }
        }
        return pixelArray;
    }
}
