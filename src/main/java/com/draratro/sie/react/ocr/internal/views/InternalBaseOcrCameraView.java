/*
 * Base camera view that scans codes by capturing preview frames and running OCR on each one. The
 * React host lifecycle drives it: resume starts feedback, the OCR engine and, once a valid surface
 * exists, the camera; pause tears these down. While running, a 250 ms timer message asks the
 * camera manager to capture. The manager hands frames back as decode messages, and doOcr rotates
 * each frame, measures sharpness, refocuses if needed, runs the subclass OCR and reports through
 * the listener. Subclasses supply the camera manager and the OCR call.
 */
package com.draratro.sie.react.ocr.internal.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.LifecycleEventListener;
import com.alvilia.psxandroid.R;
import com.ralverio.voucherocr.VoucherOcr;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraConfigManager;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraManager;
import com.draratro.sie.react.ocr.internal.ocr.OcrUtils;
import com.draratro.sie.react.ocr.internal.ocr.VoucherOcrManager;
import com.draratro.sie.react.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class InternalBaseOcrCameraView extends RelativeLayout implements LifecycleEventListener {

    /**
     * Decode messages carry the frame in obj, the width in arg1 and the height in arg2, as read in
     * OcrHandler.
     */
    private static final int MSG_OCR_DECODE = 1;
    private static final int MSG_OCR_INTERVAL_TIMER = 2;

    private static final int OCR_INTERVAL_MILLIS = 250;

    /**
     * No-op listener, so callbacks never need a null check. The setter falls back to it when given
     * null.
     */
    private static final CameraOcrEventListener EMPTY_CAMERA_OCR_EVENT_LISTENER = new CameraOcrEventListener() {
        @Override public void onError(final int errorCode, final String description) { }
        @Override public void onRecognized(final String text) { }
    };

    /**
     * Bound to the looper of the thread that constructs the view, so decoding and timed captures
     * run on that thread.
     */
    private final Handler mHandler = new OcrHandler(this);

    private final VoucherOcrManager mVoucherOcrManager;
    private final CameraRegulator mCameraRegulator;

    private CameraOcrEventListener mCameraOcrEventListener = EMPTY_CAMERA_OCR_EVENT_LISTENER;

    private Feedback mFeedback;

    private final SurfaceView mSurfaceView;
    private final View mFocusGuideView;
    private final TextView mInformationTextView1;
    private final TextView mInformationTextView2;

    private SurfaceHolder mSurfaceHolder;
    private boolean mSurfaceEnabled;

    protected abstract OcrCameraManager getCameraManager();
    protected abstract String onExecOcr(VoucherOcrManager manager, int[] pixels, int width, int height);

    public InternalBaseOcrCameraView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_preview, this, true);

        mVoucherOcrManager = new VoucherOcrManager(context);
        mCameraRegulator = new CameraRegulator();

        mSurfaceView = findViewById(R.id.ocr_preview_surface_view);
        mFocusGuideView = findViewById(R.id.ocr_code_view);
        mInformationTextView1 = findViewById(R.id.information_text_view1);
        mInformationTextView2 = findViewById(R.id.information_text_view2);
    }

    @Override public void onHostResume() {
        startCapture();
    }

    @Override public void onHostPause() {
        stopCapture();
    }

    @Override public void onHostDestroy() {

    }

    public void setCameraOcrEventListener(final CameraOcrEventListener cameraOcrEventListener) {
        if(cameraOcrEventListener == null) {
            mCameraOcrEventListener = EMPTY_CAMERA_OCR_EVENT_LISTENER;
        } else {
            mCameraOcrEventListener = cameraOcrEventListener;
        }
    }

    public void setInformationText1(final String text) {
        mInformationTextView1.setText(text);
    }

    public void setInformationText2(final String text) {
        mInformationTextView2.setText(text);
    }

    /**
     * The surface callback is added before the surface is checked. If the surface is already valid
     * the camera opens here; otherwise surfaceCreated opens it later. The OCR engine is
     * initialized before either path opens the camera.
     */
    private void startCapture() {
        LogUtils.trace(null, null);

        if(mFeedback == null) {
            mFeedback = new Feedback(getContext());
        }

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);

        initializeOcrModule();

        final Surface surface = mSurfaceHolder.getSurface();
        if(surface != null && surface.isValid()) {
            initializeCamera(mSurfaceHolder);
        }
    }

    /**
     * Removing the callback first keeps surface events after a pause from reopening or releasing
     * the camera. The camera is then released before the engine, and the feedback is dropped so
     * startCapture recreates it.
     */
    private void stopCapture() {
        if(mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
        }

        releaseCamera();
        releaseOcrModule();

        if(mFeedback != null) {
            mFeedback.dispose();
            mFeedback = null;
        }


    }

    private void initializeOcrModule() {
        LogUtils.trace(null, null);
        try {
            // Trained data lives in files/tessdata, and the manager hands the engine the parent,
            // the files directory.
            final File trainedDataDir = new File(getContext().getFilesDir(), "tessdata");
            final VoucherOcrManager.OcrTrainedDataEntry entry =
                    new VoucherOcrManager.OcrTrainedDataEntry("eng.traineddata", trainedDataDir);
            mVoucherOcrManager.initialize(entry);
        } catch (final IOException e) {
            // 12289 is also the code OcrUtils returns for unknown engine errors.
            notifyError(12289, e.getMessage());
        }
    }

    private void releaseOcrModule() {
        LogUtils.trace(null, null);
        mVoucherOcrManager.terminate();
    }

    private void initializeCamera(final SurfaceHolder surfaceHolder) {
        LogUtils.trace(null, null);
        try {
            final OcrCameraManager cameraManager = getCameraManager();
            // mSurfaceHolder is the holder of mSurfaceView, the same object the surface callback
            // receives.
            cameraManager.open(mSurfaceHolder);
            adjustSurfaceView();
            cameraManager.startPreview();
            // The surface is sized to the preview before the preview starts. The decode target is
            // registered before the first timed capture, which fires 250 ms later.
            cameraManager.requestOcrDecodeOnFocus(mHandler, MSG_OCR_DECODE);
            mHandler.sendEmptyMessageDelayed(MSG_OCR_INTERVAL_TIMER, OCR_INTERVAL_MILLIS);
        } catch (final IOException ioe) {
            // Camera failures report 8193, a value OcrUtils never returns.
            notifyError(8193, ioe.getMessage());
        }
    }

    /**
     * Sizes the surface to the preview and centers it in this view. For a 1080x1920 view and a
     * 1080x1440 preview, the rect is offset by (0, 240), giving 0,240 to 1080,1680. A preview
     * larger than the view gets negative offsets and extends equally past both edges.
     */
    private void adjustSurfaceView() {
        final Point screenResolution = getCameraManager().getPreviewSize();

        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        params.width = screenResolution.x;
        params.height = screenResolution.y;
        mSurfaceView.setLayoutParams(params);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenResolution.x, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(screenResolution.y, View.MeasureSpec.EXACTLY);
        mSurfaceView.measure(widthSpec, heightSpec);

        Rect rect = new Rect(0, 0, screenResolution.x, screenResolution.y);
        rect.offset((getWidth() - rect.width()) / 2, (getHeight() - rect.height()) / 2);
        mSurfaceView.layout(rect.left, rect.top, rect.right, rect.bottom);

        LogUtils.trace(null, rect.toString());
    }

    private void releaseCamera() {
        LogUtils.trace(null, null);
        // Pending decode and timer messages are dropped first, so nothing calls capture or doOcr
        // while the camera closes.
        mHandler.removeCallbacksAndMessages(null);
        releaseCameraSafely();
    }

    private void releaseCameraSafely() {
        // Stop and close run on a separate thread, and the caller waits at most 1000 ms. If
        // closing takes longer, teardown continues while that thread finishes. An interrupt during
        // the wait restores the interrupt flag.
        final Thread t = new Thread(new Runnable() {
            @Override public void run() {
                getCameraManager().stopPreview();
                getCameraManager().close();
            }
        });
        t.start();
        try {
            t.join(1000);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void resizeChildViews(final int screenWidth, final int screenHeight) {
        final RelativeLayout.LayoutParams ocrCodeViewParams
                = (RelativeLayout.LayoutParams) mFocusGuideView.getLayoutParams();
        // The focus guide takes two thirds of the width, for example 720 for 1080, and its height
        // follows the OCR aspect ratio.
        ocrCodeViewParams.width = screenWidth * 2 / 3;
        ocrCodeViewParams.height = (int) (ocrCodeViewParams.width * OcrCameraConfigManager.getOcrAspectRatio());
        mFocusGuideView.setLayoutParams(ocrCodeViewParams);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        LogUtils.trace(null,"width=0x%08x(%d), height=0x%08x(%d)",
                widthMeasureSpec, screenWidth, heightMeasureSpec, screenHeight);

        // The guide size is set before super.onMeasure, so the children are measured with it.
        resizeChildViews(screenWidth, screenHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        LogUtils.trace(null,"changed=%b, rect=(%d, %d, %d, %d)", changed, l, t, r, b);
        // On a layout change, the laid-out size becomes the visible preview size used by the
        // camera manager.
        if(changed) {
            final int width = r - l, height = b - t;
            getCameraManager().setVisiblePreviewSize(width, height);
        }
        super.onLayout(changed, l, t, r, b);
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
            LogUtils.trace(null, null);
            // Opens the camera when startCapture found no valid surface, and again whenever the
            // surface is recreated.
            mSurfaceEnabled = true;
            initializeCamera(holder);
        }

        @Override public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) { }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {
            LogUtils.trace(null, null);
            mSurfaceEnabled = false;
            // Only the camera is released here; the OCR engine stays initialized until the host
            // pauses.
            releaseCamera();
        }
    };

    private static class OcrHandler extends Handler {

        /**
         * A weak reference keeps queued messages from holding on to a discarded view. Messages for
         * a collected or detached view are dropped.
         */
        private final WeakReference<InternalBaseOcrCameraView> mViewRef;

        private OcrHandler(final InternalBaseOcrCameraView view) {
            mViewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(final Message message) {
            final InternalBaseOcrCameraView view = mViewRef.get();
            if(null == view) {
                return;
            }
            if(!ViewCompat.isAttachedToWindow(view)) {
                return;
            }
            switch (message.what) {
                case MSG_OCR_DECODE:
                    view.doOcr((int[]) message.obj, message.arg1, message.arg2);
                    break;
                case MSG_OCR_INTERVAL_TIMER:
                    // Clearing queued timer messages before rescheduling keeps at most one
                    // pending, so captures stay about 250 ms apart.
                    removeMessages(MSG_OCR_INTERVAL_TIMER);
                    view.getCameraManager().capture();
                    sendEmptyMessageDelayed(MSG_OCR_INTERVAL_TIMER, OCR_INTERVAL_MILLIS);
                    break;
            }
        }
    }

    private void notifyRecognized(final String text) {
        // Stopping the timer ends further captures after a successful read. A decode message
        // already queued still runs.
        mHandler.removeMessages(MSG_OCR_INTERVAL_TIMER);
        mFeedback.fire();
        mCameraOcrEventListener.onRecognized(text);
    }

    private void notifyError(final int errCode, final String errDescription) {
        mCameraOcrEventListener.onError(errCode, errDescription);
    }

    private void doOcr(final int[] pixels, final int width, final int height) {
        final int displayOrientation = getCameraManager().getDisplayOrientation();
        // Frames for display orientations of 180 or 270 are reversed in place before both the
        // sharpness check and OCR see them.
        if (displayOrientation == 180 || displayOrientation == 270) {
            LogUtils.trace(null, "Rotate Pixels");
            OcrUtils.rotatePixels180(pixels);
        }

        float sharpness = getSharpness(pixels, width, height);

        LogUtils.trace(null,"sharpness=%f", sharpness);

        // Every frame feeds the focus regulator, including frames that later fail OCR.
        mCameraRegulator.refocusIfNeeded(getCameraManager(), sharpness);

        final String result = onExecOcr(mVoucherOcrManager, pixels, width, height);
        // Engine errors are detected from the result string. A result without an error must still
        // pass the 14-character dash check, or it is reported as 12299, the same code used for the
        // engine's result-format error.
        if (VoucherOcr.isError(result)) {
            final VoucherOcr.Error error = VoucherOcr.getError(result);
            notifyError(OcrUtils.getOcrErrorCode(error), "OCR error. (" + error.name() + ")");
        } else if (!OcrUtils.checkRecognizedTest(result)) {
            notifyError(12299, "Can not be recognized as a code.");
        } else {
            notifyRecognized(result);
        }
    }

    private float getSharpness(int[] pixels, int width, int height){

        VoucherOcr voucherOcr = mVoucherOcrManager.getVoucherOcr();

        float sharpness = 0;

        try {
            // The engine returns sharpness as text. Any exception is logged and leaves 0, which
            // counts as out of focus.
            sharpness = Float.parseFloat(voucherOcr.getSharpnessNormalized(pixels, 0, width, width, height));
        }catch (Exception e){
            LogUtils.warn(null, e.getMessage());
        }

        return sharpness;
    }

    /**
     * Counts consecutive blurry frames and refocuses with back-off. With a threshold of 2, the
     * second blurry frame refocuses and sets mRefocusing. The next two blurry frames refocus again
     * and raise the threshold to 3, then 4, and so on up to 10, so refocusing spreads out during
     * long blur. One sharp frame resets the count, the flag and the threshold.
     */
    private static class CameraRegulator {

        private static final int DEFAULT_REFOCUS_THRESHOLD = 2;

        private static final int MAX_REFOCUS_THRESHOLD = 10;

        private static final float SHARPNESS_THRESHOLD = 42.0f;

        private int mRefocusThreshold = DEFAULT_REFOCUS_THRESHOLD;

        private boolean mRefocusing = false;

        private int mOutOfFocusCount = 0;

        private static void refocus(final OcrCameraManager manager) {
            LogUtils.trace(null, null);
            // Switches to macro focus before starting autofocus.
            manager.setMacro();
            manager.doAutoFocus();
        }

        /**
         * Returns true only on the frame that triggers a refocus.
         */
        public boolean refocusIfNeeded(final OcrCameraManager manager, final float sharpness) {
            if(isOutOfFocus(sharpness)) {
                mOutOfFocusCount += 1;
                if(mOutOfFocusCount >= mRefocusThreshold) {
                    refocus(manager);
                    if (mRefocusing && mRefocusThreshold < MAX_REFOCUS_THRESHOLD) {
                        mRefocusThreshold += 1;
                    } else {
                        mRefocusing = true;
                    }
                    mOutOfFocusCount = 0;
                    return true;
                }
                return false;
            } else {
                mOutOfFocusCount = 0;
                mRefocusing = false;
                mRefocusThreshold = DEFAULT_REFOCUS_THRESHOLD;
            }
            return false;
        }

        private static boolean isOutOfFocus(final float sharpness) {
            return sharpness < SHARPNESS_THRESHOLD;
        }
    }

    /**
     * Called from doOcr on the handler's looper. onError is also called from startCapture or the
     * surface callback when the engine or camera fails to start.
     */
    public interface CameraOcrEventListener {
        void onRecognized(final String ocrResult);
        void onError(final int errCode, final String errDescriptor);
    }

}
