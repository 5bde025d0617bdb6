/*
 * Scans a sign-in code through the camera. Frames from OcrCameraManager reach CaptureHandler as
 * message 1, and ocrDecode checks their sharpness and runs VoucherOcr on them. A 14-character
 * result with dashes at index 4 and 9 goes back to the caller with the dashes removed.
 * CaptureHandler also runs a 250 ms capture timer (message 2) and, when a screenshot background is
 * required, a 500 ms timer (message 3) that redoes the layout. Layout sizes come from
 * applyViewSize, which uses the visible display size that saveVisibleRect stores in shared
 * preferences for each orientation. Exits set a result Intent whose "code" extra is empty unless a
 * code was read: RESULT_OK, RESULT_CANCELED, 2 for setup or camera failure, and 3 for multi-window
 * mode.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.view.KeyEvent;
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
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.OrientationHelper;
import com.alvilia.psxandroid.OrientationListener;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Acts as the preview surface's callback. onResume registers it while the surface is not ready,
 * and stopCamera unregisters it, so a later resume has to register it again.
 */
public class SigninCodeActivity extends BaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = SigninCodeActivity.class.getSimpleName();

    private OcrCameraManager cameraController;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private CaptureHandler captureHandler;
    private View topLayout;
    /**
     * True from surfaceCreated until surfaceDestroyed. onResume reads it to decide whether to open
     * the camera at once or wait for surfaceCreated.
     */
    private boolean surfaceReady;
    private boolean lowSharpness = false;
    /**
     * Path of the tessdata directory inside the app files dir, set by prepareTessData. The OCR
     * engine is initialized with its parent, which is the files dir itself.
     */
    private String tessDataPath;
    private SoundPool soundPool;
    private Vibrator vibrator;
    private int soundId;
    private VoucherOcr voucherOcr;
    /**
     * Set in onPause after the engine is terminated, so that onResume initializes the engine again
     * before any frame is decoded.
     */
    private boolean engineEnded;
    /**
     * Last value of CustomApplication.getSequence() seen by the interval timer; it starts at 0.
     */
    private int lastHash;
    /**
     * Static, so every instance of this screen shares one count, including an instance started
     * again by restartActivity.
     */
    private static int sameHashCount = 0;
    /**
     * While true, applyViewSize does nothing, so each caller that needs a new layout clears it
     * first. It becomes true only after all layout params are applied, so an exception leaves it
     * false and the next call tries again.
     */
    private boolean viewSizeApplied = false;
    private WindowManager wm;
    /**
     * Set by applyViewSize. initializeCamera2 reads it, so applyViewSize must have run first; if
     * it has not, the resulting exception falls into that method's catch and the screen finishes
     * with result 2.
     */
    private Point visibleDisplaySize;
    private Context context;
    private OrientationHelper orientationHelper;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracks the screen only on a fresh creation, so a recreation from saved state is not
        // counted twice.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.SCAN_GUEST_LOGIN_CODE);
        }
        initActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.layout_activity_signin_code);
        context = getApplicationContext();
        topLayout = findViewById(R.id.ocr_top_layout);
        captureHandler = new CaptureHandler(this);
        orientationHelper = new OrientationHelper(context, orientationCallback);
        // Started here and stopped in onDestroy; its rotation events reach orientationCallback.
        orientationHelper.start();

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Only constructed here. The camera is opened later in initializeCamera2, once a surface
        // exists.
        cameraController = new OcrCameraManager(context, OcrCameraConfigManager.Mode.SIGNIN_CODE);

        // マルチウィンドウチェック
        if (DeviceUtil.isInMultiWindowMode(this)) {
            // Checked before any OCR setup, so nothing is allocated when the screen finishes at
            // once with result 3.
            finishForMultiWindow();
        } else if (prepareTessData() && (tessDataPath != null)) {
            initSoundPool();
            voucherOcr = new VoucherOcr();
            File voucherFile = new File(tessDataPath);
            String parent = voucherFile.getParent();

            if (parent != null) {
                // The parent of "<filesDir>/tessdata" is the files dir, so the engine is given the
                // folder that contains tessdata.
                voucherOcr.initialize(parent);
                // applyViewSize first lays out from sizes stored earlier. saveVisibleRect then
                // measures the real visible frame after layout, stores it and lays out again.
                applyViewSize();
                saveVisibleRect();
            } else {
                // Returns result 2 with an empty code when no parent folder can be found for the
                // engine.
                Intent intent = new Intent();
                intent.putExtra("code", "");
                setResult(2, intent);
                finish();
            }
        } else {
            Logger.debug(TAG, "getFilesDir is null");
            Intent intent = new Intent();
            intent.putExtra("code", "");
            setResult(2, intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration _newConfig) {
        Logger.debug(TAG, "Na:onConfigurationChanged #####");
        super.onConfigurationChanged(_newConfig);

        // Clearing the flag forces applyViewSize to recompute for the new configuration instead of
        // returning early.
        viewSizeApplied = false;
        applyViewSize();
        saveVisibleRect();

        if (orientationHelper != null) {
            orientationHelper.refresh();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Only entering multi-window mode matters: it ends the scan with result 3.
        if (isInMultiWindowMode) {
            finishForMultiWindow();
        }
    }

    /**
     * Returns null for a null view and logs it. The callers in applyViewSize use the result
     * without a check, so a missing view throws there and that method's catch logs it.
     */
    private ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
        ViewGroup.MarginLayoutParams lp = null;
        if (view != null) {
            lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        } else {
            Logger.error(TAG, "getLayoutParams() view is null!!");
        }
        return lp;
    }

    private void saveVisibleRect() {
        // Posting to the decor view defers the measurement until after the current layout pass, so
        // the visible frame reflects the current orientation.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void run() {
                Logger.debug(TAG, "Na:decorView.post");
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                Logger.info(TAG, "Na:getWindowVisibleDisplayFrame rect " + rect);
                // The display rotation is mapped through DeviceUtil.getDeviceRotation so the
                // portrait and landscape keys match the ones applyViewSize reads.
                int currentRotation = wm.getDefaultDisplay().getRotation();
                int deviceRotation = DeviceUtil.getDeviceRotation(context, currentRotation);
                SharedPreferences.Editor ed = preferences.edit();

                int visibleRectWidth = rect.width();
                int visibleRectHeight = rect.height();
                if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180) {
                    ed.putInt("visibleDispRectPortWidth", visibleRectWidth);
                    ed.putInt("visibleDispRectPortHeight", visibleRectHeight);
                    // Commits only when the frame's shape matches the orientation, for example
                    // 1080x1794 in portrait. A landscape-shaped frame measured before rotation
                    // settles is left uncommitted and its edits are dropped.
                    if (visibleRectWidth <= visibleRectHeight) {
                        ed.commit();
                    }
                } else {
                    ed.putInt("visibleDispRectLandWidth", visibleRectWidth);
                    ed.putInt("visibleDispRectLandHeight", visibleRectHeight);
                    // Same check for landscape: width must be at least height, for example
                    // 1920x1008, or nothing is stored.
                    if (visibleRectWidth >= visibleRectHeight) {
                        ed.commit();
                    }
                }

                // Lays out again with the values just stored.
                viewSizeApplied = false;
                applyViewSize();

                // capture interval timer
                captureHandler.removeMessages(3);
                captureHandler.sendMessageDelayed(captureHandler.obtainMessage(3), 500);

                // While previewing, reopens the camera so the preview and top layout sizes follow
                // the new layout. Otherwise the top layout simply takes the visible frame's size.
                if (cameraController.isPreviewing()) {
                    initializeCamera2(surfaceHolder);
                } else {
                    ViewGroup.MarginLayoutParams topLayoutParam = getMarginLayoutParams(topLayout);
                    if (topLayoutParam != null) {
                        topLayoutParam.width = visibleRectWidth;
                        topLayoutParam.height = visibleRectHeight;
                        topLayout.setLayoutParams(topLayoutParam);
                    }
                }
            }
        });
    }

    /**
     * Sizes the code frames, info panels and visible view from the stored visible display size, or
     * from the real display size when none is stored. When a screenshot background is required, it
     * also builds the background image with a hole cut over the preview area.
     */
    private void applyViewSize() {
        Logger.debug(TAG, "Na:viewSizeSetting()");
        if (viewSizeApplied) {
            // サイズ設定済みの場合は何もしない
        } else {
            try {
                // Display Rectangle.
                Point displayRealSize = DeviceUtil.getRealDisplaySize(context);
                Logger.info(TAG, "Na:displayRealSize " + displayRealSize);
                int currentRotation = wm.getDefaultDisplay().getRotation();
                int deviceRotation = DeviceUtil.getDeviceRotation(context, currentRotation);
                Logger.info(TAG, "Na:currentRotation " + currentRotation + " DeviceRotation " + deviceRotation);

                visibleDisplaySize = new Point();
                if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180) {
                    // Reads the size saveVisibleRect stored for the current orientation. Before
                    // the first measurement both values default to 0.
                    visibleDisplaySize.x = preferences.getInt("visibleDispRectPortWidth", 0);
                    visibleDisplaySize.y = preferences.getInt("visibleDispRectPortHeight", 0);
                } else {
                    visibleDisplaySize.x = preferences.getInt("visibleDispRectLandWidth", 0);
                    visibleDisplaySize.y = preferences.getInt("visibleDispRectLandHeight", 0);
                }

                Logger.info(TAG, "Na:visibleDispPoint " + visibleDisplaySize);
                // 横幅 or 縦幅のいずれかでも０の場合displayRealSizeの値を使う
                if ((visibleDisplaySize.x == 0 || visibleDisplaySize.y == 0)) {
                    visibleDisplaySize = displayRealSize;
                    Logger.info(TAG, "Na:visibleDispPoint any is 0 " + visibleDisplaySize);
                }

                ViewGroup.MarginLayoutParams code1Param = getMarginLayoutParams(findViewById(R.id.ocr_code_view));
                ViewGroup.MarginLayoutParams code2Param = getMarginLayoutParams(findViewById(R.id.ocr_code_view2));
                ViewGroup.MarginLayoutParams info1Param = getMarginLayoutParams(findViewById(R.id.layout_info1));
                ViewGroup.MarginLayoutParams info2Param = getMarginLayoutParams(findViewById(R.id.layout_info2));
                ViewGroup.MarginLayoutParams redeemFrameParam = getMarginLayoutParams(findViewById(R.id.image_redeem_code_frame));
                // Info panels are wider than the code frames by twice the redeem frame's width
                // plus its right margin, for example (40 + 8) * 2 = 96 px.
                int infoMoveRightSize = (redeemFrameParam.width + redeemFrameParam.rightMargin) * 2;

                ViewGroup.MarginLayoutParams visibleViewParam = getMarginLayoutParams(findViewById(R.id.ocr_visible_view));
                // Both factors scale the fixed margins below into pixels.
                float ratio = AuthManager.getInstance().getScale();
                float density = AuthManager.getInstance().getDensity();
                Logger.info(TAG, "Na:ratio " + ratio + " density " + density);

                Rect visiblePreviewRect = new Rect();
                // When a screenshot background is required, the preview is shown through a hole in
                // an image rather than across the whole visible area.
                boolean bPreviewEnabled = DeviceUtil.isScreenshotRequired(context);
                if (bPreviewEnabled) {

                    Bitmap fakeBackBmp;
                    if (CustomApplication.getGcmToken() != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // ステータスバー分を除いて切り出す
                            fakeBackBmp = Bitmap.createBitmap((Bitmap) CustomApplication.getGcmToken(), 0, DeviceUtil.getStatusBarHeight(this), ((Bitmap) CustomApplication.getGcmToken()).getWidth(), ((Bitmap) CustomApplication.getGcmToken()).getHeight() - DeviceUtil.getStatusBarHeight(this), null, true);
                        } else {
                            fakeBackBmp = Bitmap.createBitmap((Bitmap) CustomApplication.getGcmToken());
                        }
                    } else {
                        // データがない時の対策
                        Point screenSize = DeviceUtil.getScreenSize(this);
                        fakeBackBmp = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(fakeBackBmp);

                        Paint paint = new Paint();
                        paint.setColor(Color.rgb(0, 100, 182));
                        canvas.drawRect(0, 0, fakeBackBmp.getWidth(), fakeBackBmp.getHeight(), paint);
                    }

                    Logger.debug(TAG, "Na:fakeBackBmp " + fakeBackBmp.getWidth() + " " + fakeBackBmp.getHeight());

                    if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180) {
                        // Portrait display mode
                        Logger.debug(TAG, "Na:#### Port ####");
                        // Trace for portrait with ratio 1, density 3 and a 1080x1920 visible size:
                        // left 168, right 912, top 330, bottom 1590, giving a 744 px wide rect and
                        // a code width of 496.
                        visiblePreviewRect.left = (int) (56 * ratio * density);
                        visiblePreviewRect.right = visibleDisplaySize.x - visiblePreviewRect.left;
                        visiblePreviewRect.top = (int) (110 * ratio * density);
                        visiblePreviewRect.bottom = visibleDisplaySize.y - visiblePreviewRect.top;

                        code1Param.width = visiblePreviewRect.width() * 2 / 3;
                    } else {
                        // Land display mode
                        Logger.debug(TAG, "Na:#### Land ####");
                        // Trace for landscape with ratio 1, density 3, real size y 1080 and
                        // visible width 1920: previewWidth is 1080 - 336 = 744. The rect is
                        // centred with left 588, right 1332 and top 132, and the code width is
                        // 496.
                        int previewWidth = displayRealSize.y - (int) (56 * ratio * density * 2);

                        visiblePreviewRect.left = (visibleDisplaySize.x - previewWidth) / 2;
                        visiblePreviewRect.right = visibleDisplaySize.x - visiblePreviewRect.left;

                        visiblePreviewRect.top = (int) (44 * ratio * density);
                        visiblePreviewRect.bottom = visibleDisplaySize.y - visiblePreviewRect.top;

                        code1Param.width = previewWidth * 2 / 3;
                    }
                    Logger.debug(TAG, "Na:visiblePreviewRect " + visiblePreviewRect);

                    Logger.debug(TAG, "Na:fakeBackBmp pre" + fakeBackBmp.getWidth() + "," + fakeBackBmp.getHeight());
                    // Scales the background up to the visible size so the pixel block written
                    // below falls inside the bitmap.
                    if (fakeBackBmp.getWidth() < visibleDisplaySize.x || fakeBackBmp.getHeight() < visibleDisplaySize.y) {
                        fakeBackBmp = Bitmap.createScaledBitmap(fakeBackBmp, visibleDisplaySize.x, visibleDisplaySize.y, false);
                    }

                    // The int cast truncates density before the multiply, so density 2.75 gives a
                    // 2 px border.
                    int rectFrameLineSize = 1 * (int) density;

                    Logger.debug(TAG, "Na:Bitmap cut start");
                    // One value per pixel inside the border, for example (744 - 4) * (1260 - 4)
                    // for a 744x1260 rect with a 2 px border.
                    int[] bmpPixels = new int[(visiblePreviewRect.width() - rectFrameLineSize * 2) * (visiblePreviewRect.height() - rectFrameLineSize * 2)];
                    // プレビュー無効時の対応
                    int col = cameraController.isPreviewing() ? Color.TRANSPARENT : Color.BLACK;
                    for (int i = 0; i < bmpPixels.length; i++) bmpPixels[i] = col;


                    // Writes the block with stride equal to its width, offset by the border from
                    // the rect's corner. The background stays as a frame one border wide around
                    // the hole.
                    fakeBackBmp.setPixels(bmpPixels, 0, visiblePreviewRect.width() - rectFrameLineSize * 2, visiblePreviewRect.left + rectFrameLineSize, visiblePreviewRect.top + rectFrameLineSize, visiblePreviewRect.width() - rectFrameLineSize * 2, visiblePreviewRect.height() - rectFrameLineSize * 2);
                    Logger.debug(TAG, "Na:Bitmap cut end");

                    ImageView nantoka = (ImageView) findViewById(R.id.ocr_fake_dialog_view);
                    nantoka.setImageBitmap(fakeBackBmp);

                    Logger.debug(TAG, "Na:fakeBackBmp "+fakeBackBmp.getWidth()+","+fakeBackBmp.getHeight());

                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getMarginLayoutParams(nantoka);
                    // The image covers the whole visible display, while the visible view takes
                    // only the preview rect's size.
                    lp.width = visibleDisplaySize.x;
                    lp.height = visibleDisplaySize.y;

                    nantoka.setLayoutParams(lp);
                    visibleViewParam.height = visiblePreviewRect.height();
                    visibleViewParam.width = visiblePreviewRect.width();
                    Logger.debug(TAG, "Na:mTopRelativeLayout " + topLayout.getWidth() + "," + topLayout.getHeight()+"");
                } else {
                    // Without a screenshot background, the code frame is two-thirds of one side of
                    // the real display, for example 1080 * 2 / 3 = 720.
                    if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180) {
                        code1Param.width = displayRealSize.x * 2 / 3;
                    } else {
                        code1Param.width = displayRealSize.y * 2 / 3;
                    }

                    visibleViewParam.width = visibleDisplaySize.x;
                    visibleViewParam.height = visibleDisplaySize.y;
                }

                code2Param.width = code1Param.width;
                info1Param.width = code1Param.width + infoMoveRightSize;
                info2Param.width = code1Param.width + infoMoveRightSize;

                // Height follows the OCR aspect ratio, so both code frames keep the shape the OCR
                // configuration expects.
                code1Param.height = (int) (code1Param.width * OcrCameraConfigManager.getOcrAspectRatio());
                code2Param.height = code1Param.height;

                findViewById(R.id.ocr_code_view).setLayoutParams(code1Param);
                findViewById(R.id.ocr_code_view2).setLayoutParams(code2Param);
                findViewById(R.id.layout_info1).setLayoutParams(info1Param);
                findViewById(R.id.layout_info2).setLayoutParams(info2Param);
                findViewById(R.id.ocr_visible_view).setLayoutParams(visibleViewParam);
                // Tells the camera manager the visible preview size that was just applied.
                cameraController.setVisiblePreviewSize(visibleViewParam.width, visibleViewParam.height);

                viewSizeApplied = true;

            } catch (Exception e) {
                Logger.error(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Runs applyViewSize and saveVisibleRect again after a rotation, unless the screen is
     * finishing.
     */
    private final OrientationListener orientationCallback = new OrientationListener() {
        @Override
        public void onRotationChanged(int orientation, int rotation) {
            if(!isFinishing()) {
                Logger.debug(TAG, "Na:OrientationCallback #####");
                // True when the rotation moved by an even number of steps, for example 1 to 3
                // gives -2 % 2 = 0, a half turn on the same axis. A change from 0 to 1 gives -1
                // and is skipped.
                if (((orientationHelper.getCurrentRotation() - orientationHelper.getPreviousRotation()) % 2) == 0) {
                    // 0/2:縦　or 1/3横：になってたら納得
                    viewSizeApplied = false;
                    applyViewSize();
                    saveVisibleRect();
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera, lets the screen turn off and shuts the OCR engine down; onResume
        // reverses these steps.
        stopCamera();
        allowScreenOff();
        voucherOcr.terminate();
        engineEnded = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!isFinishing()) {
            // A pause without a stop ended the engine; a stop relaunches the screen instead.
            if (engineEnded) {
                voucherOcr.initialize(new File(tessDataPath).getParent());
                engineEnded = false;
            }
            // Turns the hint button back on after onClickButtonHints disabled it.
            findViewById(R.id.ocr_hint_button).setEnabled(true);
            keepScreenOn();
            surfaceView = (SurfaceView) findViewById(R.id.ocr_preview_view);

            surfaceHolder = surfaceView.getHolder();
            // If the surface is not ready, the callback opens the camera later in surfaceCreated.
            // If it is already ready, the camera opens now and the 250 ms capture timer restarts.
            if (!surfaceReady) {
                surfaceHolder.addCallback(this);
            } else {
                initializeCamera2(surfaceHolder);
                captureHandler.sendMessageDelayed(captureHandler.obtainMessage(2), 250);
            }
        }
    }

    @Override
    public void onRestart() {
        // Returning from the stopped state starts a fresh instance of this screen, or ends it with
        // result 3 in multi-window mode.
        super.onRestart();
        // マルチウィンドウチェック
        if (DeviceUtil.isInMultiWindowMode(this)) {
            finishForMultiWindow();
        } else {
            restartActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes what onCreate and playFeedback started: the orientation helper, the sound pool
        // and any vibration.
        if (orientationHelper != null) {
            orientationHelper.stop();
        }
        releaseSoundPool();
        cancelVibration();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // Routes a back key press to the cancel path. Returning true consumes it, so the default
        // back handling does not also run.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            onClickButtonCancel(null);
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(TAG, "surfaceChanged()");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceCreated()");

        // The first creation opens the camera. A null holder returns early, so surfaceReady stays
        // false and no timer starts.
        if (!surfaceReady) {
            if (holder == null) {
                Logger.error(TAG, "surfaceCreated() surfaceHolder is null");
                return;
            } else {
                initializeCamera2(holder);
            }
        }
        surfaceReady = true;
        // auto focus timer
        captureHandler.sendMessageDelayed(captureHandler.obtainMessage(2), 250);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceDestroyed()");
        // Clearing the flag makes the next onResume register the callback again instead of opening
        // a camera with no surface.
        stopCamera();
        surfaceReady = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 100 comes from onClickButtonHints, returning from the hint screen.
            case 100:
                if (isFinishing()) {
                    // onRestart has already relaunched this screen or left for multi-window.
                    break;
                } else if (DeviceUtil.isInMultiWindowMode(this)) {
                    finishForMultiWindow();
                } else {
                    restartActivity();
                    break;
                }
        }
    }

    /**
     * Ends the scan with result 3 and an empty code.
     */
    private void finishForMultiWindow() {
        Logger.error(TAG, "not work in multiWindow mode");
        Intent intent = new Intent();
        intent.putExtra("code", "");
        this.setResult(3, intent);
        this.finish();
    }

    /**
     * Starts a new instance of this class and finishes this one, with both transitions suppressed.
     */
    private void restartActivity() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // FORWARD_RESULT sends the new instance's result to whoever started this one, so the
        // caller still gets the scanned code.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent.setClass(this, this.getClass()));
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Unregisters the surface callback and stops the capture timer on the calling thread. Closing
     * the camera runs on a new thread so the caller is not blocked.
     */
    private void stopCamera() {
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        // Stopping the timer first ends further capture requests before the camera is closed.
        captureHandler.removeMessages(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                cameraController.stopPreview();
                cameraController.close();
            }
        }).start();
    }

    /**
     * Cancel path, also taken by the back key: the caller gets RESULT_CANCELED with an empty code.
     */
    public void onClickButtonCancel(View view) {
        stopCamera();
        Logger.info(TAG, "onClickButtonCancel");
        sendCancelAction();
        Intent intent = new Intent();
        intent.putExtra("code", "");
        setResult(RESULT_CANCELED, intent);
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Returns RESULT_OK with an empty code, unlike a successful scan, which carries the recognized
     * code.
     */
    public void onClickButtonKeyboard(View view) {
        stopCamera();
        Logger.info(TAG, "onClickButtonKeyboard");
        sendKeyboardAction();
        Intent intent = new Intent();
        intent.putExtra("code", "");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(0, 0);
    }

    public void onClickButtonHints(View view) {
        Logger.info(TAG, "onClickButtonHints");
        // Disabled until onResume, so repeated taps start only one hint screen.
        findViewById(R.id.ocr_hint_button).setEnabled(false);
        Class<?> tmp = ActivityResolver.getHintActivityClass(this);
        Intent intent = new Intent(this, tmp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 100);
    }

    /**
     * Opens the camera on the given surface, starts the preview and asks for decoded frames on
     * focus. CaptureHandler receives them as message 1, with obj as the int[] pixels, arg1 as the
     * width and arg2 as the height. Any failure stops the camera and finishes with result 2.
     */
    private void initializeCamera2(SurfaceHolder surfaceHolder) {
        Logger.debug(TAG, "Na:initializeCamera()");
        try {
            if (surfaceHolder == null) {
                throw new IllegalStateException("SurfaceHolder is Null");
            }
            cameraController.open(surfaceHolder);
            cameraController.startPreview();
            // captured preview message
            cameraController.requestOcrDecodeOnFocus(captureHandler, 1);
            // previewSize.y to previewSize.x
            setViewHeight(topLayout, Math.max(cameraController.getPreviewSize().y, visibleDisplaySize.y), Math.max(cameraController.getPreviewSize().x, visibleDisplaySize.x));
            // The top layout is at least the visible display size, since it takes the larger of
            // each preview and visible dimension. The surface view takes the exact preview size.
            setViewHeight(surfaceView, cameraController.getPreviewSize().y, cameraController.getPreviewSize().x);
        } catch (Exception e) {
            stopCamera();
            Logger.debug(TAG, "camera initialize error:" + e.getClass() + ":" + e.getMessage());
            Intent intent = new Intent();
            intent.putExtra("code", "");
            setResult(2, intent);
            finish();
        }
    }

    /**
     * Sets both width and height; note that the arguments are given height first, then width.
     */
    private void setViewHeight(View view, int previewHeight, int previewWidth) {
        Logger.debug(TAG, "Na:setViewHeight " + previewWidth + "," + previewHeight);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.height = previewHeight;
        lp.width = previewWidth;
        view.setLayoutParams(lp);
    }

    // Tess辞書(eng.traineddata)をアプリ内の保存エリアへ保存
    protected boolean prepareTessData() {
        // Makes sure a copy of eng.traineddata of the expected length sits in <filesDir>/tessdata.
        // Returns true when the copy is in place and false when the files dir is missing or an
        // IOException occurs.
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            // No files dir means no place for the dictionary. onCreate then finishes with result
            // 2.
            if (getFilesDir() == null) {
                return false;
            } else {
                Logger.debug(TAG, "getFilesDir is null");
                tessDataPath = getFilesDir() + "/tessdata";
                // Any copy in external storage is deleted, together with its folder, so only the
                // internal copy remains.
                if (getExternalFilesDir(null) != null) {
                    try {
                        File file = new File(getExternalFilesDir("tessdata") + "/eng.traineddata");
                        if (file.delete()) {
                        }
                        new File(getExternalFilesDir("tessdata") + "").delete();
                    } catch (Exception e) {
                    }
                }
                File file = new File(tessDataPath);
                if (!file.exists()) {
                    if (!file.mkdir()) {
                    }
                }
                file = new File(tessDataPath + "/eng.traineddata");
                // A file whose length differs from this value is written again. A copy cut short
                // by an earlier failure is therefore replaced on the next launch.
                long size = 320024;
                if (!file.exists() || file.length() != size) {
                    Logger.info(TAG, "eng.traineddata update: now=" + file.length() + "expect=" + size);
                    try {
                        // テスト辞書をアプリ内の保存エリアへ保存
                        is = getResources().getAssets().open("eng.traineddata");
                        // Passing false overwrites any existing file instead of appending to it.
                        fos = new FileOutputStream(tessDataPath + "/eng.traineddata", false);
                        byte[] fbuf = new byte[1024];
                        int length;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // asset.
                        while ((length = is.read(fbuf)) >= 0) {
                            fos.write(fbuf, 0, length);
                        }
                    } finally {
                        // Streams are closed even when the copy throws. That IOException then
                        // reaches the outer catch and the method returns false.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                return true;
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getClass().getSimpleName());
        }
        return false;
    }

    /**
     * Decodes one preview frame. It first puts the pixels upright, then applies the sharpness rule
     * to decide on refocusing, then runs the OCR. A valid code gives feedback, stops the camera
     * and finishes with RESULT_OK.
     */
    private void ocrDecode(int[] bmpPixels, int width, int height) {
        Logger.debug(TAG, "Na ocrDecode width " + width + ",height " + height);
        try {
            int rotation = cameraController.getDisplayOrientation();
            // Reversing the whole array turns the image by 180 degrees: a 2x2 frame [a, b, c, d]
            // becomes [d, c, b, a].
            if ((rotation == 180) || (rotation == 270)) {
                Logger.debug(TAG, "Na ocrDecode reverse");
                for (int i = 0; i < bmpPixels.length / 2; ++i) {
                    int work = bmpPixels[i];
                    bmpPixels[i] = bmpPixels[bmpPixels.length - 1 - i];
                    bmpPixels[bmpPixels.length - 1 - i] = work;
                }
            }

            float sharpness = 0;
            try {
                int startX = 0;
                int startY = 0;
                int dx = width;
                // Measures the whole frame: offset 0, stride and width equal to the frame width,
                // and the full height.
                String sharpnessResult = voucherOcr.getSharpnessNormalized(bmpPixels, startY * width + startX, width, dx, height);
                sharpness = Float.parseFloat(sharpnessResult);
            } catch (Exception e) {
                Logger.error(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
            }

            float sharpnessLimit = 42f;
            Logger.debug(TAG, "sharpness=" + sharpness + ",sharpnessLimit=" + sharpnessLimit);

            // Any frame at or above the limit sets the flag. After that, the next frame below the
            // limit restarts the autofocus and clears it. An unparsable sharpness stays 0 and
            // counts as below the limit.
            if (sharpness < sharpnessLimit) {
                if (lowSharpness) {
                    cameraController.doCancelAutoFocus();
                    cameraController.doAutoFocus();
                    lowSharpness = false;
                } else {
                    lowSharpness = true;
                }
            } else {
                lowSharpness = true;
            }

            // Runs on the same frame after any reversal.
            String recognizedText = voucherOcr.ocrGuestSignIn(bmpPixels, 0, width, width, height);
            Logger.info(TAG, "recognizedText=" + recognizedText);
            if (isValidCode(recognizedText)) {
                playFeedback();
                stopCamera();
                Intent intent = new Intent();
                // Dashes are removed, so a 14-character result returns 12 characters.
                intent.putExtra("code", recognizedText.replace("-", ""));
                setResult(RESULT_OK, intent);
                finish();
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    // 合っているか確認する関数
    private boolean isValidCode(String code) {
        // Requires exactly 14 characters with dashes at index 4 and 9, as in XXXX-XXXX-XXXX. A
        // null code throws, and ocrDecode's catch logs it.
        return (code.length() == 14
                && code.substring(4, 5).equals("-")
                && code.substring(9, 10).equals("-"));
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The pattern starts at once, vibrates 100 ms, pauses 100 ms and vibrates 100 ms again. A
     * repeat index of -1 plays it only once.
     */
    private void vibrate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        long[] pattern = {0, 100, 100, 100};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Called from onDestroy; clearing the field makes a second call do nothing.
     */
    private void cancelVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @TargetApi(21)
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundId = soundPool.load(this, R.raw.se_voucher, 1);
    }

    private void playSound() {
        // Plays at full volume on both channels, priority 0, with no loop and at normal rate.
        soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
    }

    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Vibrates or plays the sound according to DeviceUtil.shouldVibrate. A failure is only logged,
     * so ocrDecode still returns the scanned code.
     */
    private void playFeedback() {
        try {
            if (DeviceUtil.shouldVibrate(context)) {
                vibrate();
            } else {
                playSound();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getClass().getSimpleName());
        }
    }

    /**
     * Reports that the user chose keyboard input from the preview screen.
     */
    private void sendKeyboardAction() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("guestlogin.action", "input");
        map.put("guestlogin.inputtype", "keyboard");
        map.put("guestlogin.pos", "preview");
        Analytics.INSTANCE.trackAction(Analytics.Action.ACTION_GUEST_LOGIN_CODE, map);
    }

    /**
     * Reports a cancel from the preview screen.
     */
    private void sendCancelAction() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("guestlogin.action", "cancel");
        map.put("guestlogin.pos", "preview");
        Analytics.INSTANCE.trackAction(Analytics.Action.ACTION_GUEST_LOGIN_CODE, map);
    }

    /**
     * Holds the activity weakly, so pending delayed messages do not keep a destroyed activity
     * reachable. Messages are dropped once the activity is gone or finishing.
     */
    private static class CaptureHandler extends Handler {
        private final WeakReference<SigninCodeActivity> activityRef;

        public CaptureHandler(SigninCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            SigninCodeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            switch (message.what) {
                case 1:
                    // captured preview
                    activity.ocrDecode((int[]) message.obj, message.arg1, message.arg2);
                    break;
                case 2:
                    // auto focus timer
                    removeMessages(2);
                    activity.cameraController.capture();
                    sendMessageDelayed(obtainMessage(2), 250);
                    break;
                case 3:
                    // capture interval timer
                    // 同じHashが一定回連続したらタイマー停止
                    if (DeviceUtil.isScreenshotRequired(activity.context)) {
                        int hash = CustomApplication.getSequence();
                        Logger.debug(TAG, "Na:MSG_CAPTURE_INTERVAL_TIMER mHash " + activity.lastHash + " hash " + hash);
                        if (activity.lastHash == hash) {
                            // The count rises once per unchanged tick. The first unchanged tick
                            // that finds it already at 11 stops the timer, which takes about six
                            // seconds at 500 ms per tick.
                            if (sameHashCount > 10) {
                                removeMessages(3);
                                break;
                            } else {
                                sameHashCount++;
                            }
                        } else {
                            // A new sequence value resets the count and redoes the layout against
                            // the current background.
                            sameHashCount = 0;
                            activity.viewSizeApplied = false;
                            activity.applyViewSize();
                            activity.lastHash = hash;
                        }
                        removeMessages(3);
                        sendMessageDelayed(obtainMessage(3), 500);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
