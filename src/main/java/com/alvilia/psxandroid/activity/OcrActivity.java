/*
 * Runs a camera screen that reads a 14-character voucher code and returns it to the caller in the
 * "voucher_code" extra. onCreate copies the trained-data asset into a tessdata folder, starts the
 * VoucherOcr engine on that folder's parent and sizes the overlay views. Once the preview surface
 * exists, initializeCamera2 opens the camera and ViewHandler asks for a frame every 250 ms. Each
 * frame comes back to ocrDecode, which checks sharpness, refocuses when needed and finishes with
 * RESULT_OK on a match. The cancel and keyboard buttons, a camera error (result code 2) and every
 * pause go through releaseCamera, and returning from the hints screen or from a stop relaunches
 * the screen as a fresh instance.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralverio.companionutil.AuthManager;
import com.ralverio.voucherocr.VoucherOcr;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraConfigManager;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraManager;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.OrientationListener;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OcrActivity extends BaseActivity implements SurfaceHolder.Callback {

    static final String logTag = OcrActivity.class.getSimpleName();
    static int instanceCount = 0;
    /**
     * Set once viewSizeSetting2 has sized the views; onConfigurationChanged clears it so the next
     * call measures again.
     */
    boolean layoutDone = false;
    int pendingState;

    SharedPreferences preferences;
    // Context
    Context context;
    /**
     * Receives decoded frames (what 1) and drives the 250 ms capture poll (what 2); created on the
     * UI thread in onCreate, so both run there.
     */
    ViewHandler handler;
    // Components
    OcrCameraManager cameraManager;
    OrientationHelper sensorHelper;
    WindowManager windowManager;
    SurfaceHolder surfaceHolder;
    OrientationListener cameraCallback;
    // Sound
    private int soundId;
    private SoundPool soundPool;
    private Vibrator vibrator;
    // TessData
    private String tessDataPath;
    private VoucherOcr voucherOcr;
    /**
     * True from onPause terminating the engine until onResume initializes it again.
     */
    private boolean engineEnded;
    // surface
    private SurfaceView surfaceView;
    private View topLayout;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume uses it to open the camera
     * directly, because a surface that still exists gets no new surfaceCreated call.
     */
    private boolean surfaceCreatedFlag;
    /**
     * Area the overlay is laid out for: read from preferences for the current orientation or, when
     * a stored side is 0, the real display size; initializeCamera2 grows topLayout to at least
     * this size.
     */
    private Point visibleDisplaySize;
    /**
     * Alternating flag that ocrDecode uses to decide when a blurred frame should restart
     * autofocus.
     */
    private boolean sharpnessOk = false;

    public OcrActivity() {
        // Built in the constructor because onCreate hands it to OrientationHelper.
        cameraCallback = new OcrCameraCallback(this);
    }

    /**
     * Ensures tessDataPath names a folder holding eng.traineddata of exactly 320024 bytes, copying
     * it from the app assets when it is absent or a different length, so a truncated earlier copy
     * is replaced. Returns false when neither files directory is available or when any IOException
     * occurs; the error is only logged.
     */
    protected boolean prepareTessData() {
        boolean result = false;
        try {

            // getExternalFilesDirがnullかどうかで取るべき場所が違う
            if (getExternalFilesDir(null) != null) {

                // External app storage is preferred, and its tessdata subfolder becomes the path.
                tessDataPath = getExternalFilesDir("tessdata") + "";
            } else if (getFilesDir() != null) {

                Logger.debug(logTag, "getExternalFilesDir is null");
                tessDataPath = getFilesDir() + "/tessdata";
            } else {
                return false;
            }

            File dir = new File(tessDataPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            File trainedFile = new File(tessDataPath + "/eng.traineddata");

            final long traindataExpectSize = 320024L;

            if (trainedFile.exists() == false || trainedFile.length() != traindataExpectSize) {

                Logger.info(logTag, "eng.traineddata update: now=" + trainedFile.length()
                        + "expect=" + traindataExpectSize);

                InputStream in = getResources().getAssets()
                        .open("eng.traineddata");
                // false means overwrite rather than append, so a wrong-sized copy is replaced
                // whole.
                OutputStream out = new FileOutputStream(
                        tessDataPath + "/eng.traineddata", false);
                byte[] buff = new byte[1024];

                int n = 0;
                // read returns -1 at end of stream; the asset is copied in 1 KB chunks.
                while ((n = in.read(buff)) >= 0) {
                    out.write(buff, 0, n);
                }
                in.close();
                out.close();
            }
            result = true;
        } catch (IOException e) {
            Logger.error(logTag, e.getClass().getSimpleName());
        }

        return result;
    }

    /**
     * Loads the scan sound into a one-stream SoundPool on the music stream, using the builder API
     * from API 21 and the older constructor below it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSound() {
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundId = soundPool.load(this, R.raw.se_voucher, 1);
    }

    private void playSound() {
        // Full volume on both channels, priority 0, no loop and normal rate 1.0.
        soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
    }

    private void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    private void vibrate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Starts at once (0 ms delay), buzzes 100 ms, pauses 100 ms and buzzes 100 ms again;
        // repeat index -1 plays the pattern once.
        long[] pattern = {0, 100, 100, 100};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Stops only a vibration this screen started, since vibrator stays null until vibrate runs.
     */
    private void cancelVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    // サイレント時はバイブレーション、それ以外は効果音
    private void playFeedback() {
        // Any exception is only logged, so a feedback failure never stops ocrDecode from returning
        // the scanned code.
        try {
            if (DeviceUtil.shouldVibrate(context)) {
                vibrate();
            } else {
                playSound();
            }
        } catch (Exception e) {
            Logger.error(logTag, e.getClass().getSimpleName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracked only on a fresh start, not when the system recreates the screen from saved
        // state.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.PEOPLE_SCAN_BY_CAMERA);
        }
        initActivity();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.layout_activity_ocr);
        // The application context is what the orientation helper, window service and camera
        // manager receive.
        context = this.getApplicationContext();

        topLayout = findViewById(R.id.ocr_top_layout);

        handler = new ViewHandler(this);
        sensorHelper = new OrientationHelper(context, cameraCallback);
        sensorHelper.start();

        windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        // camera init
        cameraManager = new OcrCameraManager(context, OcrCameraConfigManager.Mode.VOUCHER_CODE);


        // Either failure finishes with result code 2 and an empty voucher_code, the same result
        // initializeCamera2 gives for a camera error.
        if (!prepareTessData() || tessDataPath == null) {
            Logger.debug(logTag, "getFilesDir is null");
            Intent data = new Intent();
            data.putExtra("voucher_code", "");
            setResult(2, data);
            finish();
        } else {
            initSound();
            voucherOcr = new VoucherOcr();
            // The engine gets the folder that contains tessdata, not tessdata itself; e.g.
            // /files/tessdata gives /files.
            String workingDir = (new File(tessDataPath)).getParent();


            if (workingDir != null) {
                voucherOcr.initialize(workingDir);
                // Sizes the views now, then posts ViewSizeTask to run later on the UI thread.
                viewSizeSetting2();
                scheduleViewSizeSetting();
            } else {
                Intent data = new Intent();
                data.putExtra("voucher_code", "");
                setResult(2, data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sound and vibration are released only on destroy, so feedback started just before finish
        // can keep playing through onPause.
        releaseSound();
        cancelVibration();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A finishing screen, such as one restartActivity has just replaced, skips camera setup.
        if (isFinishing()) {
        } else {
            // onPause terminated the engine, so it is initialized again on the same working folder
            // before frames arrive.
            if (engineEnded) {
                voucherOcr.initialize(new File(tessDataPath).getParent());
                engineEnded = false;
            }
            keepScreenOn();
            // surface init
            surfaceView = (SurfaceView) findViewById(R.id.ocr_preview_view);
            surfaceHolder = surfaceView.getHolder();
            // After creation or surfaceDestroyed, wait for surfaceCreated; otherwise the surface
            // survived the pause, so open the camera now and restart the poll.
            if (!surfaceCreatedFlag) {
                surfaceHolder.addCallback(this);
            } else {
                initializeCamera2(surfaceHolder);
                handler.sendMessageDelayed(handler.obtainMessage(2), 250L);
            }
        }

    }

    /**
     * Returns the view's layout params cast to MarginLayoutParams, or null (logged) when the view
     * is missing; viewSizeSetting2 uses the results directly, so each id it looks up must exist in
     * the current layout.
     */
    private ViewGroup.MarginLayoutParams getMarginParams(View view1) {
        ViewGroup.MarginLayoutParams marginParam = null;
        if (view1 != null) {
            marginParam = (ViewGroup.MarginLayoutParams) view1.getLayoutParams();
        } else {
            Logger.error(logTag, "getLayoutParams() view is null!!");
        }
        return marginParam;
    }

    /**
     * Posts ViewSizeTask through the decor view so it runs later on the UI thread, after the
     * current message.
     */
    final void scheduleViewSizeSetting() {
        View decor = getWindow().getDecorView();

        decor.post(new ViewSizeTask(this));
    }

    /**
     * mainLayout asset size layout
     */
    final void viewSizeSetting2() {
        Logger.debug(logTag, "Na:viewSizeSetting()");
        // Runs once per layoutDone reset: sets the two code views, the info panel and the visible
        // area, then gives the camera manager the visible preview size.
        if (layoutDone) {
        } else {

            Point scrPoint = DeviceUtil.getRealDisplaySize(context);


            Logger.info(logTag, "Na:displayRealSize " + scrPoint);

            int currentRotation = windowManager.getDefaultDisplay().getRotation();
            // DeviceUtil turns the display rotation into the device rotation, and every portrait
            // or landscape choice below uses that value.
            int DeviceCurrentRotation = DeviceUtil.getDeviceRotation(context, currentRotation);

            Logger.info(logTag, "Na:currentRotation " + currentRotation + " DeviceRotation " + DeviceCurrentRotation);

            // ROTATION_0, port
            visibleDisplaySize = new Point();
            if (DeviceCurrentRotation == Surface.ROTATION_0 || DeviceCurrentRotation == Surface.ROTATION_180) {
                visibleDisplaySize.x = preferences.getInt("visibleDispRectPortWidth", 0);
                visibleDisplaySize.y = preferences.getInt("visibleDispRectPortHeight", 0);
            } else {
                visibleDisplaySize.x = preferences.getInt("visibleDispRectLandWidth", 0);
                visibleDisplaySize.y = preferences.getInt("visibleDispRectLandHeight", 0);

            }

            Logger.info(logTag, "Na:visibleDispPoint " + visibleDisplaySize);

            // A stored side of 0 means no saved size for this orientation, so the full real
            // display is used.
            if (visibleDisplaySize.x == 0 || visibleDisplaySize.y == 0) {
                visibleDisplaySize = scrPoint;
                Logger.info(logTag, "Na:visibleDispPoint any is 0 " + visibleDisplaySize);
            }

            ViewGroup.MarginLayoutParams layoutParamsMV = getMarginParams(findViewById(R.id.ocr_code_view));
            ViewGroup.MarginLayoutParams layoutParamsME = getMarginParams(findViewById(R.id.ocr_code_view2));

            ViewGroup.MarginLayoutParams layoutParamsMO = getMarginParams(findViewById(R.id.layout_info));

            ViewGroup.MarginLayoutParams layoutParamsFP = getMarginParams(findViewById(R.id.image_redeem_code_frame));
            // Frame image width plus its right margin, counted for both sides; added to the info
            // panel width below.
            int flameWidth = (layoutParamsFP.width + layoutParamsFP.rightMargin) * 2;

            // OCR AREA
            ViewGroup.MarginLayoutParams layoutParamsVV = getMarginParams(findViewById(R.id.ocr_visible_view));

            // Offsets below are design units times ratio and density; e.g. ratio 1 and density 2
            // turn 56 into 112 px.
            float ratio = AuthManager.getInstance().getScale();
            float density = AuthManager.getInstance().getDensity();
            Logger.info(logTag, "Na:ratio " + ratio + " density " + density);
            Rect visiblePreviewRect = new Rect();

            // Screenshot mode shows a full-screen background image and cuts a window into it over
            // the visible preview rectangle; otherwise the visible view simply covers
            // visibleDisplaySize.
            if (DeviceUtil.isScreenshotRequired(context)) {
                // 背景スクショ取得処理
                Bitmap fakeBackBmp;
                if (CustomApplication.getGcmToken() != null) {
                    fakeBackBmp = Bitmap.createBitmap((Bitmap) CustomApplication.getGcmToken());
                } else {
                    // キャプチャがない場合は自前描画
                    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point displaySize = new Point();
                    display.getSize(displaySize);
                    fakeBackBmp = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(fakeBackBmp);
                    Paint bgRectPaint = new Paint();
                    bgRectPaint.setColor(Color.rgb(0, 100, 182));
                    canvas.drawRect(0, 0, fakeBackBmp.getWidth(), fakeBackBmp.getHeight(), bgRectPaint);
                }

                Logger.debug(logTag, "Na:fakeBackBmp " + fakeBackBmp.getWidth() + " " + fakeBackBmp.getHeight());

                // ROTATION_0, port
                if (DeviceCurrentRotation == Surface.ROTATION_0 || DeviceCurrentRotation == Surface.ROTATION_180) {

                    Logger.debug(logTag, "Na:#### Port ####");
                    // Visible View's rectangle
                    visiblePreviewRect.left = (int) (56 * ratio * density);
                    visiblePreviewRect.right = visibleDisplaySize.x - visiblePreviewRect.left;
                    visiblePreviewRect.top = (int) (110 * ratio * density);
                    visiblePreviewRect.bottom = visibleDisplaySize.y - visiblePreviewRect.top;

                    // OCR size
                    layoutParamsME.width = visiblePreviewRect.width() * 2 / 3;

                } else {
                    Logger.debug(logTag, "Na:#### Land ####");
                    // Landscape: erasing is the real height less 56 units per side, and the
                    // rectangle is that wide, centred; e.g. real height 1080, ratio 1, density 2
                    // gives 1080 - 224 = 856, and a visible width of 1920 gives left = (1920 -
                    // 856) / 2 = 532.
                    int erasing = (scrPoint.y - (int) (56 * ratio * density * 2));
                    visiblePreviewRect.left = (visibleDisplaySize.x - erasing) / 2;
                    visiblePreviewRect.right = visibleDisplaySize.x - visiblePreviewRect.left;
                    visiblePreviewRect.top = (int) (44 * ratio * density);
                    visiblePreviewRect.bottom = visibleDisplaySize.y - visiblePreviewRect.top;

                    // OCR size
                    layoutParamsME.width = erasing * 2 / 3;
                }

                Logger.debug(logTag, "Na:visiblePreviewRect " + visiblePreviewRect);

                Logger.debug(logTag, "Na:fakeBackBmp pre" + fakeBackBmp.getWidth() + "," + fakeBackBmp.getHeight());
                // A background smaller than the visible size is stretched up to it so the cut
                // rectangle lies inside it; a larger one is kept as is.
                if (fakeBackBmp.getWidth() < visibleDisplaySize.x || fakeBackBmp.getHeight() < visibleDisplaySize.y) {
                    fakeBackBmp = Bitmap.createScaledBitmap(fakeBackBmp, visibleDisplaySize.x, visibleDisplaySize.y, false);
                }


                Logger.debug(logTag, "Na:Bitmap cut start");
                // Border left uncut inside the rectangle: the density truncated to an int, e.g.
                // 2.625 gives 2 px.
                int cutHexSize = 1 * (int) density;
                // While the camera is previewing the hole is transparent (0) so the preview shows
                // through; otherwise it is opaque black.
                int colorCode = cameraManager.isPreviewing() ? 0 : Color.BLACK;
                // One colour per pixel of the inset rectangle; the 856x1480 rectangle with a 2 px
                // border needs 852 * 1476 values. setPixels throws if this area runs past the
                // bitmap.
                int[] hexCodes = new int[(visiblePreviewRect.width() - cutHexSize * 2) * (visiblePreviewRect.height() - cutHexSize * 2)];
                for (int i = 0; i < hexCodes.length; i++) {
                    hexCodes[i] = colorCode;
                }
                fakeBackBmp.setPixels(hexCodes, 0, visiblePreviewRect.width() - cutHexSize * 2, visiblePreviewRect.left + cutHexSize, visiblePreviewRect.top + cutHexSize, visiblePreviewRect.width() - cutHexSize * 2, visiblePreviewRect.height() - cutHexSize * 2);
                Logger.debug(logTag, "Na:Bitmap cut end");

                ImageView fakeDialog = (ImageView) findViewById(R.id.ocr_fake_dialog_view);
                fakeDialog.setImageBitmap(fakeBackBmp);
                Logger.debug(logTag, "Na:fakeBackBmp " + fakeBackBmp.getWidth() + "," + fakeBackBmp.getHeight());
                ViewGroup.MarginLayoutParams fakeDialogLayout = getMarginParams(fakeDialog);
                // The background view covers the whole visible size, while the visible view
                // shrinks to the cut rectangle.
                fakeDialogLayout.width = visibleDisplaySize.x;
                fakeDialogLayout.height = visibleDisplaySize.y;
                fakeDialog.setLayoutParams(fakeDialogLayout);

                layoutParamsVV.height = visiblePreviewRect.height();
                layoutParamsVV.width = visiblePreviewRect.width();
                Logger.debug(logTag, "Na:mTopRelativeLayout " + topLayout.getWidth() + "," + topLayout.getHeight());
            } else {
                // ROTATION_0, port
                if (DeviceCurrentRotation == Surface.ROTATION_0 || DeviceCurrentRotation == Surface.ROTATION_180) {
                    // Without a screenshot the code view is two thirds of the real display width
                    // in portrait or of its height in landscape.
                    layoutParamsME.width = scrPoint.x * 2 / 3;
                } else {
                    layoutParamsME.width = scrPoint.y * 2 / 3;
                }

                layoutParamsVV.width = visibleDisplaySize.x;
                layoutParamsVV.height = visibleDisplaySize.y;
            }

            // Code views keep a 410:58 shape; e.g. 570 px wide gives 570 * 58 / 410 = 80 px high.
            layoutParamsME.height = layoutParamsME.width * 58 / 410;
            layoutParamsMV.width = layoutParamsME.width;
            layoutParamsMV.height = layoutParamsME.height;
            layoutParamsMO.width = layoutParamsMV.width + flameWidth; // INFO width;

            findViewById(R.id.ocr_code_view).setLayoutParams(layoutParamsMV);
            findViewById(R.id.ocr_code_view2).setLayoutParams(layoutParamsME);
            findViewById(R.id.layout_info).setLayoutParams(layoutParamsMO);
            findViewById(R.id.ocr_visible_view).setLayoutParams(layoutParamsVV);

            // From here layoutDone blocks further runs until a configuration change.
            cameraManager.setVisiblePreviewSize(layoutParamsVV.width, layoutParamsVV.height);
            layoutDone = true;
        }
    }


    /**
     * mainLayout assetHeight width layout
     *
     * @param view
     * @param h
     * @param w
     */
    private void setViewSize(View view, int h, int w) {

        Logger.debug(logTag, "Na:setViewHeight " + w + "," + h);

        // Height comes before width in the parameters; initializeCamera2 passes preview y before
        // x.
        ViewGroup.MarginLayoutParams layoutParamsMSL = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParamsMSL.height = h;
        layoutParamsMSL.width = w;
        view.setLayoutParams(layoutParamsMSL);
    }

    /**
     * 再表示時にはActivityをリスタートする。
     */
    private void restartActivity() {
        // onRestart has already relaunched this screen when the hints screen's result arrives.
        if (isFinishing()) {
            return;
        }
        // FORWARD_RESULT hands this screen's caller to the new instance, so its setResult reaches
        // the original caller; NO_ANIMATION and overridePendingTransition(0, 0) hide the swap.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setClass(this, this.getClass());
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // 100 is the hints screen started by onClickButtonHints; any result from it relaunches
        // this screen.
        case 100:
            restartActivity();
            break;
        default:
            break;
        }
    }

    /**
     * Common teardown: detaches the surface callback, stops the 250 ms poll, then stops preview
     * and closes the camera. It is reached from pause, surface destruction, both buttons, a match
     * and a camera error, so it can run more than once in one session.
     */
    private void releaseCamera() {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        handler.removeMessages(2);
        cameraManager.stopPreview();
        cameraManager.close();
    }

    // スクリーンをオンのままにする
    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // スクリーンのオフを許可する
    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cancel returns RESULT_CANCELED with an empty code.
     */
    public void onClickButtonCancel(View v) {
        releaseCamera();
        Logger.info(logTag, "onClickButtonCancel");
        Intent data = new Intent();
        data.putExtra("voucher_code", "");
        setResult(Activity.RESULT_CANCELED, data);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onClickButtonHints(View v) {
        Logger.info(logTag, "onClickButtonHints");
        Intent intent = new Intent(this, OcrHintsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 100);
    }

    /**
     * Keyboard returns RESULT_OK with an empty code, which sets it apart from a scan, whose
     * RESULT_OK carries the 14-character code.
     */
    public void onClickButtonKeyboard(View v) {
        releaseCamera();
        Logger.info(logTag, "onClickButtonKeyboard");
        Intent data = new Intent();
        data.putExtra("voucher_code", "");
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(logTag, "surfaceCreated()");
        // The camera opens here only for a surface not yet seen; onResume opens it for one that
        // still exists.
        if (!surfaceCreatedFlag) {
            initializeCamera2(holder);
        }
        surfaceCreatedFlag = true;

        // 1/4秒後にハンドラへ通知
        handler.sendMessageDelayed(handler.obtainMessage(2), 250L);
    }

    /**
     * Opens the camera on the given surface, starts preview and asks for frames (as message 1 to
     * handler) on focus, then sizes topLayout to cover both preview and visible area and the
     * SurfaceView to exactly the preview. It needs the surfaceHolder field set by onResume and
     * visibleDisplaySize set by viewSizeSetting2.
     */
    private void initializeCamera2(SurfaceHolder sh) {
        Logger.debug(logTag, "Na:initializeCamera()");

        if (surfaceHolder == null) {
            throw new IllegalStateException("SurfaceHolder is Null");
        }

        try {
            // open also sets the camera's parameters.
            cameraManager.open(sh);
            cameraManager.startPreview();
            cameraManager.requestOcrDecodeOnFocus(handler, 1);

            // Preview x is used as width and y as height; e.g. a 1920x1080 preview on a 1080x1920
            // visible area makes topLayout 1920 wide and 1920 high.
            setViewSize(topLayout, Math.max(cameraManager.getPreviewSize().y, visibleDisplaySize.y), Math.max(cameraManager.getPreviewSize().x, visibleDisplaySize.x));
            setViewSize(surfaceView, cameraManager.getPreviewSize().y, cameraManager.getPreviewSize().x);

        } catch (IOException ioe) {
            // On failure the camera is released and the screen finishes with result code 2 and an
            // empty code.
            releaseCamera();
            Logger.debug(logTag, "camera initialize error:" + ioe.getClass() + ":" + ioe.getMessage());
            Intent data = new Intent();
            data.putExtra("voucher_code", "");
            setResult(2, data);
            finish();
        }
    }

    /**
     * Runs on the UI thread for each camera frame: turns frames from upside-down rotations around,
     * measures sharpness to steer autofocus, then tries to read a code and finishes on the first
     * valid one.
     */
    private void ocrDecode(int[] rgb, int width, int height) {
        Logger.debug(logTag, "Na ocrDecode width " + width + ",height " + height);

        int currentRotation = windowManager.getDefaultDisplay().getRotation();
        int DeviceCurrentRotation = DeviceUtil.getDeviceRotation(context, currentRotation);

        // 180度/270度回転時は画像を反転させる
        if (DeviceCurrentRotation == Surface.ROTATION_180 || DeviceCurrentRotation == Surface.ROTATION_270) {
            // Reversing the whole pixel array turns a row-major frame by 180 degrees; swapRgb is
            // the same array, so the message's buffer is changed in place.
            int len = rgb.length;
            int[] swapRgb = rgb;

            for (int i = 0; i < len / 2; i++) {
                int s = rgb[i];
                swapRgb[i] = swapRgb[len - 1 - i];
                swapRgb[len - 1 - i] = s;
            }

            rgb = swapRgb;
        }

        float sharpness = 0.0f;
        float sharpnessLimit = 42.0f;

        // A parse failure or engine error leaves sharpness at 0, which counts as blurred.
        try {
            sharpness = Float.parseFloat(voucherOcr.getSharpness(rgb, 0, width, width, height));
        } catch (Exception e) {
            Logger.error(logTag, e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        Logger.debug(logTag, "sharpness=" + sharpness + ",sharpnessLimit=" + sharpnessLimit);

        // A blurred frame restarts autofocus only when sharpnessOk is true, and doing so clears
        // it: blurred frames in a row refocus every second frame, and a blurred frame right after
        // a sharp one refocuses at once. E.g. sharp, blurred, blurred, blurred gives true, refocus
        // and false, true, refocus and false.
        if (sharpness < sharpnessLimit) {
            if (sharpnessOk == true) {
                cameraManager.doCancelAutoFocus();
                cameraManager.doAutoFocus();

                sharpnessOk = false;
            } else {
                sharpnessOk = true;
            }
        } else {
            sharpnessOk = true;
        }

        // OCR runs on every frame whatever its sharpness.
        String voucherCode = voucherOcr.ocr(rgb, 0, width, width, height);
        Logger.info(logTag, "recognizedText=" + voucherCode);
        // finish makes ViewHandler drop any frames still queued after the match.
        if (isVoucherCode(voucherCode)) {
            playFeedback();
            releaseCamera();
            Intent data = new Intent();
            data.putExtra("voucher_code", voucherCode);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }

    }

    /**
     * Accepts exactly 14 characters with '-' at index 4 and 9, the XXXX-XXXX-XXXX shape, e.g.
     * ABCD-1234-EFGH; the other characters are not checked.
     */
    private boolean isVoucherCode(String str) {
        if (str.length() != 14) {
            return false;
        }
        if (str.substring(4, 5).equals("-") == false) {
            return false;
        }
        if (str.substring(9, 10).equals("-") == false) {
            return false;
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(logTag, "surfaceChanged()");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(logTag, "surfaceDestroyed()");
        // Clearing the flag makes the next onResume wait for surfaceCreated again.
        releaseCamera();
        surfaceCreatedFlag = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(logTag, "Na:onConfigurationChanged #####");
        super.onConfigurationChanged(newConfig);
        // Clearing layoutDone makes viewSizeSetting2 size the views again for the new orientation.
        layoutDone = false;

        // view size setting
        viewSizeSetting2();
        scheduleViewSizeSetting();
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseCamera();
        allowScreenOff();
        // A stopped instance is replaced through onRestart, and the new instance creates its own
        // engine in onCreate; one only paused gets the engine again in onResume.
        voucherOcr.terminate();
        engineEnded = true;
    }

    // 再表示時はActivityをリスタートする
    @Override
    public void onRestart() {
        super.onRestart();
        restartActivity();
    }

    /**
     * The screen's handler: 1 is a frame from the camera (width in arg1, height in arg2, pixels in
     * obj) to read; 2 asks the camera for its next frame every 250 ms until releaseCamera removes
     * it. Messages that arrive once the screen is finishing are dropped.
     */
    static class ViewHandler extends Handler {

        private final OcrActivity activity;

        ViewHandler(OcrActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message message) {
            // Dropping message 2 here also ends the poll, because no further one is queued.
            if (activity.isFinishing()) {
                return;
            }
            if (message.what == 1) {
                activity.ocrDecode((int[]) message.obj, message.arg1, message.arg2);
            } else if (message.what == 2) {
                // Removes any other queued poll, since onResume and surfaceCreated can each start
                // one, so only one 250 ms chain runs.
                removeMessages(2);
                activity.cameraManager.capture();
                sendMessageDelayed(obtainMessage(2), 250L);
            }
        }
    }

}
