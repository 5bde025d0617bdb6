/*
 * Runs the back camera for OCR. open() attaches it to a SurfaceHolder, sets the display rotation
 * and lets OcrCameraConfigManager choose the preview size, then derives the on-screen preview size
 * and a centred OCR rectangle in camera pixels. Callers must set the visible preview size before
 * open(), and call open() before startPreview. Recognition frames are requested one at a time
 * through OcrPreviewCallback, which crops the rectangle and posts it to a Handler. The
 * synchronized methods share the autofocus state; unless manual is set, the first autofocus after
 * startPreview ends in onAutoFocus, which moves a macro or auto camera to continuous-video.
 */
package com.draratro.sie.react.ocr.internal.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.draratro.sie.react.util.LogUtils;

import java.io.IOException;
import java.util.TimerTask;

public final class OcrCameraManager implements Camera.AutoFocusCallback {

    private static final String TAG = "OcrCameraManager";
    /**
     * One callback instance serves every one-shot frame request; its handler is replaced on each
     * request and cleared by stopPreview.
     */
    private final OcrPreviewCallback mPreviewCallback = new OcrPreviewCallback(this);

    private Camera mCamera;
    private OcrCameraConfigManager mConfigManager;
    /**
     * OCR region in camera-resolution pixels, centred in the frame. open() sets it, close() clears
     * it and the preview callback reads it.
     */
    private Rect mCameraOcrRect;
    private int mDisplayOrientation = 0;
    private Context mContext;
    private boolean mPreviewing;
    /**
     * True while an autoFocus call is outstanding; doAutoFocus checks it so that only one is
     * issued at a time.
     */
    private boolean mIsAutoFocusing;
    private Point mPreviewSize;
    /**
     * Size of the view showing the preview. open() divides it by the camera resolution, so it must
     * be set first.
     */
    private Point mVisiblePreviewSize;

    private Handler mOnFocusHandler;
    private int mOnFocusMessage;
    private OcrCameraConfigManager.Mode mMode;

    public OcrCameraManager(final Context context, final OcrCameraConfigManager.Mode mode) {
        this.mContext = context;
        this.mMode = mode;
        mDisplayOrientation = 0;
    }

    public void setVisiblePreviewSize(final int previewWidth, final int previewHeight) {
        mVisiblePreviewSize = new Point(previewWidth, previewHeight);
    }

    /**
     * Builds a new config manager on every call, but opens a camera only when none is held. If no
     * camera is obtained, whether for lack of CAMERA permission or because Camera.open returned
     * null, IOException is thrown.
     */
    public synchronized void open(final SurfaceHolder holder) throws IOException {
        mConfigManager = new OcrCameraConfigManager(mContext);
        if (mCamera == null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mCamera = Camera.open();
            }
            if (mCamera == null) {
                throw new IOException();
            }
            mCamera.setPreviewDisplay(holder);

            mCamera.setErrorCallback(new android.hardware.Camera.ErrorCallback() {
                @Override
                public void onError(final int error, final android.hardware.Camera camera) {
                    LogUtils.w(TAG, "onError: error=" + error);
                }
            });

        }

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);//BackCameraを想定
        LogUtils.d(TAG, "Na:info orientation=" + info.orientation);

        // 90度単位に変換
        int degrees = (info.orientation % 360 / 90) * 90;

        // ディスプレイの回転を取得
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // 回転差分を補正
        degrees = (degrees - rotation * 90 + 360) % 360;
        // Example of the correction: sensor orientation 90 with rotation index 1 gives (90 - 90 +
        // 360) % 360 = 0, and with index 0 it gives 90.
        LogUtils.d(TAG, "Na:setDisplayOrientation(" + degrees + ")");

        mIsAutoFocusing = false;

        //SetRotations
        mDisplayOrientation = degrees;
        mCamera.setDisplayOrientation(degrees);

        // Must run before the zoom math below, which reads the resolution it picks.
        mConfigManager.initFromCameraParameters(mCamera, mMode);

        Point cameraResolution = mConfigManager.getCameraResolution();
        final float xNeedZoom = (float) mVisiblePreviewSize.x / cameraResolution.x;
        final float yNeedZoom = (float) mVisiblePreviewSize.y / cameraResolution.y;

        LogUtils.d(TAG, "Na:xNeedZoom " + xNeedZoom + " yNeedZoom " + yNeedZoom);

        // In both modes the scaling makes the OCR frame span two thirds of the visible width.
        float previewZoomRatio = 1f;
        // Sign-in mode zooms just enough for the scaled preview to cover the view on both axes,
        // never below 1, then sizes the OCR frame from the view. Example: view 1080x1920 and
        // camera 1080x1920 give zoom 1.0, frame width 720, ratio 720 / 410 ≈ 1.756 and an OCR
        // frame of 720 x 102 camera pixels.
        if (mMode == OcrCameraConfigManager.Mode.SIGNIN_CODE) {
            previewZoomRatio = Math.max(Math.max(xNeedZoom, yNeedZoom), 1f);
            mPreviewSize = new Point((int) (cameraResolution.x * previewZoomRatio), (int) (cameraResolution.y * previewZoomRatio));
            LogUtils.d(TAG, "Na:previewZoomRatioF " + previewZoomRatio + " mVisiblePreviewSize " + mVisiblePreviewSize);
            final float realOcrFrameWidth = (float) mVisiblePreviewSize.x * 2f / 3f;
            final float setOcrFramePxZoomRatio = realOcrFrameWidth / previewZoomRatio / (float) OcrCameraConfigManager.ORG_OCR_FRAME_WIDTH_PX;
            mConfigManager.setOcrFramePxZoomRatio(setOcrFramePxZoomRatio);
            LogUtils.d(TAG, "Na:realOcrFrameWidth " + realOcrFrameWidth + " setOcrFramePxZoomRatio " + setOcrFramePxZoomRatio);

            LogUtils.d(TAG, "Na:getCameraRealOcrPx() " + mConfigManager.getCameraRealOcrPx());

        } else {
            // Voucher mode fits 1.5 OCR widths across the view. At ratio 1.0 that is 615 camera
            // pixels, so a 1080-wide view gives zoom 1080 / 615 ≈ 1.756, and mPreviewSize may be
            // larger than the view.
            float needResolution = (float) mConfigManager.getCameraRealOcrPx().x * 3f / 2f;
            LogUtils.d(TAG, "Na:needResolution " + needResolution);
            previewZoomRatio = (float) mVisiblePreviewSize.x / needResolution;
            mPreviewSize = new Point((int) (cameraResolution.x * previewZoomRatio), (int) (cameraResolution.y * previewZoomRatio));
            LogUtils.d(TAG, "Na:previewZoomRatio " + previewZoomRatio);
        }
        // Sets macro (or auto) focus and writes the chosen preview size to the camera.
        mConfigManager.initCameraFocusMode(mCamera);

        LogUtils.d(TAG, "Na:cameraResolution " + cameraResolution + " previewZoomRatio " + previewZoomRatio);
        LogUtils.d(TAG, "Na:mPreviewSize " + mPreviewSize);

        // Centres the OCR frame in camera pixels. Example: resolution 1080x1920 and frame 720x102
        // give left 180, top (1920 - 102) / 2 = 909, and rect (180, 909, 900, 1011).
        int cameraOcrLeft = (int) (((cameraResolution.x - mConfigManager.getCameraRealOcrPx().x) / 2f) - 0);//取り込むときの余裕
        int cameraOcrTop = (cameraResolution.y - mConfigManager.getCameraRealOcrPx().y) / 2;
        mCameraOcrRect = new Rect(cameraOcrLeft, cameraOcrTop, cameraOcrLeft + mConfigManager.getCameraRealOcrPx().x, cameraOcrTop + mConfigManager.getCameraRealOcrPx().y);
        LogUtils.d(TAG, "Na:mCameraOcrRect " + mCameraOcrRect);

        LogUtils.d(TAG, "Na:mPreviewSize " + mPreviewSize);

        // The focus area is set last, from the finished rectangle.
        mConfigManager.setCameraFocusArea(mCamera, mCameraOcrRect);

    }

    /**
     * Detaches the callback and the display, then releases in finally, so the camera is freed and
     * nulled even if detaching the display throws.
     */
    public synchronized void close() {
        LogUtils.d(TAG, "close");
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            try {
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                LogUtils.e(TAG, "CameraManager close error " + e.getClass().toString());
            } finally {
                mCamera.release();
                mCamera = null;
            }
            mCameraOcrRect = null;
            mPreviewing = false;
        }
    }

    /**
     * Starts only once per open preview. It resets the autofocus flags so that doAutoFocus issues
     * a fresh request, and that request's completion in onAutoFocus moves macro or auto focus to
     * continuous-video.
     */
    public synchronized void startPreview() {
        LogUtils.d(TAG, "startPreview");
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
            manual = false;
            mIsAutoFocusing = false;
            doAutoFocus();
        }
    }

    /**
     * Cancels autofocus first through stop(). It then drops any pending one-shot request and
     * clears the callback's handler, so a frame that arrives late is only logged.
     */
    public synchronized void stopPreview() {
        LogUtils.d(TAG, "stopPreview");
        this.stop();
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewCallback.setHandler(null, 0);
            mPreviewing = false;
        }
    }

    /**
     * Registers for exactly one upcoming frame, so callers must repeat it for each frame they
     * want. It does nothing when no camera is open or the preview is stopped.
     */
    public synchronized void requestOcrDecode(final Handler handler, final int message) {
        try{
            if (mCamera != null && mPreviewing) {
                mPreviewCallback.setHandler(handler, message);
                mCamera.setOneShotPreviewCallback(mPreviewCallback);
            }
        }catch(Exception e){
            LogUtils.e(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Only stores the target; nothing is requested until capture() uses it.
     */
    public synchronized void requestOcrDecodeOnFocus(final Handler handler,final int message) {
        mOnFocusHandler = handler;
        mOnFocusMessage = message;
    }

    /**
     * Requests one frame for the handler stored by requestOcrDecodeOnFocus, and does nothing if
     * none was stored.
     */
    public synchronized  void capture(){
        LogUtils.d(TAG,"capture");
        try{
            if(mCamera != null && mPreviewing){
                if(mOnFocusHandler != null){
                    mPreviewCallback.setHandler(mOnFocusHandler,mOnFocusMessage);
                    mCamera.setOneShotPreviewCallback(mPreviewCallback);
                }
            }
        }catch(Exception e){
            LogUtils.e(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }


    public synchronized void requestTakePicture(final Camera.PictureCallback pictureCallback) {
        mCamera.takePicture(null, null, pictureCallback);
    }

    public int getDisplayOrientation() {
        return mDisplayOrientation;
    }

    public Point getPreviewSize() {
        return mPreviewSize;
    }

    public Rect getCameraOcrRect() {
        return mCameraOcrRect;
    }

    public boolean isPortrait() {
        return mConfigManager.isPortrait();
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    @Override
    public synchronized void onAutoFocus(final boolean success, final Camera camera) {
        LogUtils.i(TAG, "onAutoFocus:" + success);
        mIsAutoFocusing = false;
        if (!manual) {
            LogUtils.d(TAG, "!manual");
            try {
                Camera.Parameters pram = mCamera.getParameters();
                if (pram.getFocusMode().equals("macro") || pram.getFocusMode().equals("auto")) {
                    mConfigManager.setCameraFocusMode(mCamera, "continuous-video");
                    doCancelAutoFocus();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
        manual = false;
    }

    /**
     * Not synchronized itself. The flag is set only after autoFocus returns, so a thrown
     * RuntimeException leaves it false and a later call can retry.
     */
    public void doAutoFocus() {
        LogUtils.i(TAG, "doAutoFocus:" + mIsAutoFocusing);
        if (!mIsAutoFocusing) {
            try {
                mCamera.autoFocus(this);
                mIsAutoFocusing = true;
            } catch (RuntimeException re) {
                // Java.lang.RuntimeException(autofocus failed)
                LogUtils.w(TAG, "Unexpected exception while focusing: " + re);
            }
        }
    }

    public void doCancelAutoFocus() {
        LogUtils.i(TAG, "doCancelAutoFocus");
        mCamera.cancelAutoFocus();
        mIsAutoFocusing = false;
    }

    /**
     * This and the next three setters delegate to setCameraFocusMode, so its brand skip and macro
     * fallback rules apply.
     */
    public void setContinuousPicture() {
        LogUtils.i(TAG, "setContinuousPicture");
        mConfigManager.setCameraFocusMode(mCamera, "continuous-picture");
    }

    public void setContinuousVideo() {
        LogUtils.i(TAG, "setContinuousVideo");
        mConfigManager.setCameraFocusMode(mCamera, "continuous-video");
    }

    public void setMacro() {
        LogUtils.i(TAG, "setMacro");
        mConfigManager.setCameraFocusMode(mCamera, "macro");
    }

    public void setAutoFocus() {
        LogUtils.i(TAG, "setAutoFocus");
        mConfigManager.setCameraFocusMode(mCamera, "auto");
    }

    synchronized void start() {
        LogUtils.i(TAG, "start");
        doAutoFocus();
    }

    /**
     * Cancels autofocus and any pending task only when a camera is held; manual is cleared either
     * way.
     */
    synchronized void stop() {
        LogUtils.i(TAG, "stop");
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mIsAutoFocusing = false;
            if (outstandingTask != null) {
                outstandingTask.cancel();
                outstandingTask = null;
            }
        }
        manual = false;
    }

    /**
     * When true, onAutoFocus leaves the focus mode alone; the methods here only ever set it to
     * false.
     */
    private boolean manual;
    /**
     * stop() cancels and clears it when it is non-null.
     */
    private TimerTask outstandingTask;

}
