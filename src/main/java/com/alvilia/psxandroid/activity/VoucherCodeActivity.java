/*
 * Runs a full-screen camera scanner that reads a voucher code by OCR and hands it back to the
 * caller as the "code" extra of the result intent. onCreate copies the OCR data file into app
 * storage, starts the engine and sizes the overlay views. The surface callbacks or onResume then
 * open the camera, and a ScanHandler loop requests a capture every 250 ms. Each decoded frame
 * arrives as MSG_RESULT and goes to ocrDecode, which finishes with RESULT_OK once the text matches
 * the code format. Layout depends on a per-orientation visible display size that
 * saveVisibleDisplaySize stores in shared preferences and setupViewSizes reads back, with
 * viewSizeReady as a guard that callers clear to force a recompute.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralverio.companionutil.AuthManager;
import com.ralverio.voucherocr.VoucherOcr;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraConfigManager;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraManager;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.OrientationListener;
import com.alvilia.psxandroid.OrientationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/*!
	@brief Custom Camera Acitivity for PS Store voucher. OCR
*/
public class VoucherCodeActivity extends BaseActivity implements
		SurfaceHolder.Callback {
	private static final String logTag = VoucherCodeActivity.class
			.getSimpleName();
	/**
	 * Set once the preview surface exists, so onResume can open the camera directly instead of
	 * waiting for surfaceCreated; cleared in surfaceDestroyed.
	 */
	private boolean surfaceReady;
	/**
	 * Static, so the count of unchanged sequence polls is shared by every instance and survives
	 * the relaunch done by restartActivity.
	 */
	private static int sameHashCount = 0;
	/**
	 * Last value of CustomApplication.getSequence() seen by the interval timer; a different value
	 * triggers a layout recompute.
	 */
	private int lastHash; 

	private ScanHandler handler;
	private OcrCameraManager cameraController;
	private VoucherOcr ocrEngine;
	/**
	 * True after onPause terminated the OCR engine, telling onResume to initialize it again.
	 */
	private boolean engineEnded;
	/**
	 * Path of the internal "tessdata" directory, set by prepareOcrData; the engine is initialized
	 * with its parent directory.
	 */
	private String tessDataPath;
	private Vibrator vibrator;
	private SoundPool soundPool;
	private int seSoundId;
	/**
	 * Two-state toggle used by ocrDecode so a refocus is requested on at most every other blurry
	 * frame.
	 */
	private boolean sharpnessFlag = false;
	private SharedPreferences prefs;
	private Point visibleDisplaySize;
	private WindowManager windowManager;
	private View topLayout;
	private Context appContext;
	private SurfaceView previewView;
	private SurfaceHolder previewHolder;
	private OrientationHelper orientationHelper;
	/**
	 * Guard for setupViewSizes: true after a complete pass, so callers set it to false first
	 * whenever the size must be recomputed.
	 */
	private boolean viewSizeReady = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen tracking happens only on a fresh launch, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			Analytics.INSTANCE.trackScreen(Analytics.ScreenId.PEOPLE_SCAN_BY_CAMERA);
		}

		initActivity();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.layout_activity_voucher_code);

		appContext = getApplicationContext();
		topLayout = findViewById(R.id.ocr_top_layout);
		handler = new ScanHandler(this);

		orientationHelper = new OrientationHelper(appContext, orientationCallback);
		orientationHelper.start();

		windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		// The orientation helper and camera manager are created before the early exits below, so
		// the callbacks and onPause always find them.
		cameraController = new OcrCameraManager(appContext, OcrCameraConfigManager.Mode.VOUCHER_CODE);

		// force finish when this activity is launched under split window mode
		if (DeviceUtil.isInMultiWindowMode(this)) {
			finishForMultiWindow();
			return;
		}

		// The OCR data must be in place before the engine is created; on failure the caller gets
		// result code 2 with an empty code.
		if (!prepareOcrData() || tessDataPath == null) {
			Logger.debug(logTag, "getFilesDir is null");

			Intent result = new Intent();
			result.putExtra("code","");
			setResult(2, result);
			finish();

			return;
		}

		initSound();
		ocrEngine = new VoucherOcr();

		// The engine is given the directory that contains "tessdata", which is the app files
		// directory.
		String directoryName = new File(tessDataPath).getParent();
		if(directoryName != null) {
			ocrEngine.initialize(directoryName);
		} else {
			Intent result = new Intent();
			result.putExtra("code","");
			setResult(2, result);
			finish();
			return;
		}

		// The first size pass uses the stored or real display size; saveVisibleDisplaySize then
		// measures the real visible frame and repeats it.
		setupViewSizes();
		saveVisibleDisplaySize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.debug(logTag, "Na:onConfigurationChanged #####");
		super.onConfigurationChanged(newConfig);
		// Cleared so setupViewSizes does not return early and recomputes for the new
		// configuration.
		viewSizeReady = false;
		setupViewSizes();
		saveVisibleDisplaySize();
		if(orientationHelper != null) {
			orientationHelper.refresh();
		}
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		if (isInMultiWindowMode) {
			finishForMultiWindow();
		}
	}

	/**
	 * Returns null for a null view, so a missing view ID yields null params and the caller's
	 * dereference lands in its catch block.
	 */
	private MarginLayoutParams marginParamsOf(View view) {
		MarginLayoutParams mParams = null;
		if(view != null) {
			mParams = (MarginLayoutParams) view.getLayoutParams();
		} else {
			Logger.error(logTag, "getLayoutParams() view is null!!");
		}
		return mParams;
	}

	private void saveVisibleDisplaySize() {
		// decorViewの準備ができてからポストされる。
		getWindow().getDecorView().post(new Runnable() {
			@SuppressLint("CommitPrefEdits")
			@Override
			public void run() {
				Logger.debug(logTag, "Na:decorView.post");
				Rect visibleDisplayRect = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayRect);
				Logger.info(logTag, "Na:getWindowVisibleDisplayFrame rect " + visibleDisplayRect);
				int currentRotation = windowManager.getDefaultDisplay().getRotation();
				int DeviceRotation = DeviceUtil.getDeviceRotation(appContext, currentRotation);
				SharedPreferences.Editor e = prefs.edit();
				int visibleDispWidth = visibleDisplayRect.width();
				int visibleDispHeight = visibleDisplayRect.height();
				// The size is stored under the key for the current orientation, but committed only
				// when its shape agrees with it, for example 1080x1920 in portrait; a frame
				// measured before the window turned is left uncommitted and dropped.
				if (DeviceRotation == Surface.ROTATION_0 || DeviceRotation == Surface.ROTATION_180) {
					// PORT MODE
					e.putInt("visibleDispRectPortWidth", visibleDispWidth);
					e.putInt("visibleDispRectPortHeight", visibleDispHeight);
					if(visibleDispHeight >= visibleDispWidth){
						e.commit();
					}
				} else {
					// LAND MODE
					e.putInt("visibleDispRectLandWidth", visibleDispWidth);
					e.putInt("visibleDispRectLandHeight", visibleDispHeight);
					if(visibleDispWidth >= visibleDispHeight) {
						e.commit();
					}
				}
				// Forces setupViewSizes to use the size just committed.
				viewSizeReady = false;
				setupViewSizes();

				// Restarts the 500 ms polling of the background sequence, removing any pending
				// tick first so only one chain runs.
				handler.removeMessages(ScanHandler.MSG_CAPTURE_INTERVAL_TIMER);
				handler.sendMessageDelayed(handler.obtainMessage(ScanHandler.MSG_CAPTURE_INTERVAL_TIMER), 500);

				// While previewing, the camera is set up again so the top layout and preview
				// follow the new size; otherwise the top layout is sized to the visible frame
				// alone.
				if (cameraController.isPreviewing()) {
					initializeCamera3(previewHolder);
				} else {
					MarginLayoutParams mParam = marginParamsOf(topLayout);
					if(mParam != null) {
						mParam.width = visibleDispWidth;
						mParam.height = visibleDispHeight;
						topLayout.setLayoutParams(mParam);
					}
				}
			}
		});
	}

	private void setupViewSizes() {
		Logger.debug(logTag, "Na:viewSizeSetting()");
		if(viewSizeReady) {
			return;
		}
		try {
			Point displayRealSize = DeviceUtil.getRealDisplaySize(appContext);
			Logger.info(logTag, "Na:displayRealSize " + displayRealSize);

			int currentRotation = windowManager.getDefaultDisplay().getRotation();
			int DeviceRotation = DeviceUtil.getDeviceRotation(appContext, currentRotation);
			Logger.info(logTag, "Na:currentRotation " + currentRotation + " DeviceRotation " + DeviceRotation);
			visibleDisplaySize = new Point();
			// Reads the visible size stored for this orientation; zero means nothing was saved
			// yet.
			if (DeviceRotation == Surface.ROTATION_0 || DeviceRotation == Surface.ROTATION_180) {
				// PORT MODE
				visibleDisplaySize.x = prefs.getInt("visibleDispRectPortWidth", 0);
				visibleDisplaySize.y = prefs.getInt("visibleDispRectPortHeight", 0);
			} else {
				// LAND MODE
				visibleDisplaySize.x = prefs.getInt("visibleDispRectLandWidth", 0);
				visibleDisplaySize.y = prefs.getInt("visibleDispRectLandHeight", 0);
			}
			Logger.info(logTag, "Na:visibleDispPoint " + visibleDisplaySize);

			// 保存済みのサイズが無い場合は実画面サイズを使う
			if(visibleDisplaySize.x == 0 || visibleDisplaySize.y == 0) {
				visibleDisplaySize = displayRealSize;
				Logger.info(logTag, "Na:visibleDispPoint any is 0 " + visibleDisplaySize);
			}

			MarginLayoutParams mCodePreviewParam = marginParamsOf(findViewById(R.id.ocr_code_view));
			MarginLayoutParams mCodePreviewParam2 = marginParamsOf(findViewById(R.id.ocr_code_view2));
			MarginLayoutParams mInfoFrameParam =  marginParamsOf(findViewById(R.id.layout_info));
			MarginLayoutParams mImageRedeemCodeFrameParam =  marginParamsOf(findViewById(R.id.image_redeem_code_frame));

			// Twice the frame image's width plus its right margin, added to the code preview width
			// to size the info layout.
			int fixedWidth = mImageRedeemCodeFrameParam.width + mImageRedeemCodeFrameParam.rightMargin + mImageRedeemCodeFrameParam.width + mImageRedeemCodeFrameParam.rightMargin;
			MarginLayoutParams mImageRedeemCodeBaseParam =  marginParamsOf(findViewById(R.id.ocr_visible_view));

			float bgRatio = AuthManager.getInstance().getScale();
			float density = AuthManager.getInstance().getDensity();
			Logger.info(logTag, "Na:ratio " + bgRatio + " density " + density);
			Rect visiblePreviewRect = new Rect();
			final int MARGIN_HORIZONTAL = 56;
			final int MARGIN_VERTICAL = 44;

			// In this mode a bitmap covers the screen, with a rectangle cut open over the camera
			// area.
			if(DeviceUtil.isScreenshotRequired(appContext)) {
				Bitmap fakeBackBmp = null;
				// The app-held bitmap from getGcmToken is cropped below the status bar on KitKat
				// and newer; without it a screen-sized bitmap is filled with a solid color.
				if (CustomApplication.getGcmToken() != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						fakeBackBmp = Bitmap.createBitmap((Bitmap)CustomApplication.getGcmToken(), 0, DeviceUtil.getStatusBarHeight(this),
								((Bitmap)CustomApplication.getGcmToken()).getWidth(), ((Bitmap)CustomApplication.getGcmToken()).getHeight() - DeviceUtil.getStatusBarHeight(this), null, true);
					} else {
						// <KITKATはStatusBar取り除くことができないので100%幅だけ取る。
						fakeBackBmp = Bitmap.createBitmap((Bitmap)CustomApplication.getGcmToken());
					}
				} else {
					Point displaySize = DeviceUtil.getScreenSize(this);
					fakeBackBmp = Bitmap.createBitmap(displaySize.x, displaySize.y, Config.ARGB_8888);
					Canvas canvas = new Canvas(fakeBackBmp);
					Paint p = new Paint();
					p.setColor(Color.rgb(0, 100, 182));
					canvas.drawRect(0, 0, fakeBackBmp.getWidth(), fakeBackBmp.getHeight(), p);
				}

				Logger.debug(logTag, "Na:fakeBackBmp " + fakeBackBmp.getWidth() + " " + fakeBackBmp.getHeight());
				if (DeviceRotation == Surface.ROTATION_0 || DeviceRotation == Surface.ROTATION_180) {
					Logger.debug(logTag, "Na:#### Port ####");
					// Portrait margins scale by bgRatio and density, e.g. ratio 1 and density 3
					// give left 56*3 = 168 and top 44*2.5*3 = 330, mirrored on the right and
					// bottom.
					visiblePreviewRect.left = (int) (MARGIN_HORIZONTAL * bgRatio * density);
					visiblePreviewRect.right = visibleDisplaySize.x - visiblePreviewRect.left;
					visiblePreviewRect.top = (int) (MARGIN_VERTICAL * 2.5f * bgRatio * density);
					visiblePreviewRect.bottom = visibleDisplaySize.y - visiblePreviewRect.top;
					mCodePreviewParam.width = visiblePreviewRect.width() * 2 / 3;
				} else {
					Logger.debug(logTag, "Na:#### Land ####");
					// Landscape uses a centered square sized from the real display height, e.g.
					// height 1080 at ratio 1 and density 3 gives 1080 - 336 = 744; with visible
					// width 1920 the left edge is (1920 - 744) / 2 = 588 and the code preview is
					// 496 wide.
					int sqareSize = displayRealSize.y - (int) (MARGIN_HORIZONTAL * bgRatio * density * 2);
					visiblePreviewRect.left = (visibleDisplaySize.x - sqareSize) / 2;
					visiblePreviewRect.right = visibleDisplaySize.x - visiblePreviewRect.left;
					visiblePreviewRect.top = (int) (MARGIN_VERTICAL * bgRatio * density);
					visiblePreviewRect.bottom = visibleDisplaySize.y - visiblePreviewRect.top;
					mCodePreviewParam.width = sqareSize * 2 / 3;
				}
				Logger.debug(logTag, "Na:visiblePreviewRect " + visiblePreviewRect);
				Logger.debug(logTag, "Na:fakeBackBmp pre" + fakeBackBmp.getWidth() + "," + fakeBackBmp.getHeight());
				// The bitmap is scaled up to the visible size only when it is smaller, so the hole
				// coordinates stay within its bounds.
				if(fakeBackBmp.getWidth() < visibleDisplaySize.x || fakeBackBmp.getHeight() < visibleDisplaySize.y) {
					fakeBackBmp = Bitmap.createScaledBitmap(fakeBackBmp, visibleDisplaySize.x, visibleDisplaySize.y, false);
				}
				Logger.debug(logTag, "Na:Bitmap cut start");
				// The hole is inset by one dp on each side, leaving a thin border of the
				// background around the preview.
				int border = (int) (1 * density);
				int[] pixels = new int[(visiblePreviewRect.width()- (border * 2)) * (visiblePreviewRect.height() - (border * 2))];
				int cutColor = 0xFF000000;
				// The hole is black until the camera previews and transparent after, so the live
				// preview shows through it.
				if(cameraController.isPreviewing()) {
					cutColor = Color.TRANSPARENT;
				}
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = cutColor;
				}
				fakeBackBmp.setPixels(pixels, 0,
						visiblePreviewRect.width()-(border*2),
						visiblePreviewRect.left+border, visiblePreviewRect.top+border,
						visiblePreviewRect.width()-(border*2), visiblePreviewRect.height()-(border*2));
				Logger.debug(logTag, "Na:Bitmap cut end");
				ImageView iv = (ImageView) findViewById(R.id.ocr_fake_dialog_view);
				iv.setImageBitmap(fakeBackBmp);
				Logger.debug(logTag, "Na:fakeBackBmp " + fakeBackBmp.getWidth() + "," + fakeBackBmp.getHeight());
				MarginLayoutParams mFakeDialogParam = marginParamsOf(iv);
				mFakeDialogParam.width = visibleDisplaySize.x;
				mFakeDialogParam.height = visibleDisplaySize.y;
				iv.setLayoutParams(mFakeDialogParam);
				// The visible camera area is the hole rectangle here, and the full visible display
				// size in the other branch.
				mImageRedeemCodeBaseParam.height = visiblePreviewRect.height();
				mImageRedeemCodeBaseParam.width = visiblePreviewRect.width();

				Logger.debug(logTag, "Na:mTopRelativeLayout " + topLayout.getWidth() + "," + topLayout.getHeight());
			} else {
				if(DeviceRotation == Surface.ROTATION_0 || DeviceRotation == Surface.ROTATION_180) {
					mCodePreviewParam.width = displayRealSize.x * 2 / 3;
				} else {
					mCodePreviewParam.width = displayRealSize.y * 2 / 3;
				}
				mImageRedeemCodeBaseParam.width = visibleDisplaySize.x;
				mImageRedeemCodeBaseParam.height = visibleDisplaySize.y;
			}
			mCodePreviewParam2.width = mCodePreviewParam.width;
			mInfoFrameParam.width = mCodePreviewParam.width + fixedWidth;

			// The code frames keep the camera's OCR aspect ratio, so their height follows their
			// width.
			mCodePreviewParam.height = (int) (mCodePreviewParam.width * OcrCameraConfigManager.getOcrAspectRatio());
			mCodePreviewParam2.height = mCodePreviewParam.height;

			findViewById(R.id.ocr_code_view).setLayoutParams(mCodePreviewParam);
			findViewById(R.id.ocr_code_view2).setLayoutParams(mCodePreviewParam2);
			findViewById(R.id.layout_info).setLayoutParams(mInfoFrameParam);
			findViewById(R.id.ocr_visible_view).setLayoutParams(mImageRedeemCodeBaseParam);

			// カメラ表示エリアを更新。
			cameraController.setVisiblePreviewSize(mImageRedeemCodeBaseParam.width, mImageRedeemCodeBaseParam.height);

			viewSizeReady = true;
		} catch (Exception e) {
			Logger.error(logTag, e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Camera, screen-on and OCR engine are released on every pause. onResume gets the engine
		// again after a pause without a stop; after a stop onRestart relaunches the activity.
		releaseCamera();
		allowScreenOff();
		ocrEngine.terminate();
		engineEnded = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A finishing activity does not reopen the camera or engine.
		if (isFinishing()) {
			return;
		}

		if (engineEnded) {
			ocrEngine.initialize(new File(tessDataPath).getParent());
			engineEnded = false;
		}
		findViewById(R.id.ocr_hint_button).setEnabled(true);

		keepScreenOn();

		previewView = (SurfaceView) findViewById(R.id.ocr_preview_view);
		previewHolder = previewView.getHolder();

		// Without a surface, surfaceCreated opens the camera later; with one, the camera opens now
		// and the capture loop starts after 250 ms.
		if (!surfaceReady) {
			previewHolder.addCallback(this);
		} else {
			initializeCamera3(previewHolder);
			handler.sendMessageDelayed(handler.obtainMessage(ScanHandler.MSG_REQUEST_AUTO_FOCUS_ONCE), 250);
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Coming back from a stop relaunches the activity instead of reusing it, unless
		// split-window mode is active.
		if (DeviceUtil.isInMultiWindowMode(this)) {
			finishForMultiWindow();
		} else {
			restartActivity();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (orientationHelper != null) {
			orientationHelper.stop();
		}
		releaseSound();
		cancelVibrate();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// Only the back key down is consumed and treated as cancel; its key up still goes to the
		// superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.onClickButtonCancel(null);
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int arg3) {
		Logger.debug(logTag, "surfaceChanged()");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug(logTag, "surfaceCreated()");
		// The surfaceReady check keeps a repeated callback from opening the camera twice.
		if (!surfaceReady) {
			if (holder == null) {
				Logger.error(logTag, "surfaceCreated() surfaceHolder is null");
				return;
			} else {
				initializeCamera3(holder);
			}
		}
		surfaceReady = true;
		//250ミリ秒後に一歩目の自動フォーカスをトリガー
		handler.sendMessageDelayed(handler.obtainMessage(ScanHandler.MSG_REQUEST_AUTO_FOCUS_ONCE), 250);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug(logTag, "surfaceDestroyed()");
		// The camera is released as soon as its surface goes away.
		releaseCamera();
		surfaceReady = false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		// Request code 100 is the hint screen started by onClickButtonHints; on return the
		// activity relaunches itself.
		case 100:
			if (DeviceUtil.isInMultiWindowMode(this)) {
				finishForMultiWindow();
			} else {
				restartActivity();
			}
			break;
		default:
			break;
		}
	}

	private void finishForMultiWindow() {
		Logger.error(logTag, "not work in multiWindow mode");

		Intent result = new Intent();
		result.putExtra("code", "");
		// Result code 3 tells the caller the scan ended because of split-window mode.
		setResult(3, result);
		finish();
	}

	private void restartActivity() {
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent();
		// Flags are given as raw values and added to the relaunch intent for this same class.
		intent.addFlags(0x00010000);
		intent.addFlags(0x02000000);
		startActivity(intent.setClass(this, getClass()));
		finish();
		// フェードイン/フェードアウトアニメーション無し
		overridePendingTransition(0, 0);
	}

	private void releaseCamera() {
		if (previewHolder != null) {
			// Removing the callback keeps a later surface creation from reopening the camera after
			// release.
			previewHolder.removeCallback(this);
		}

		// Stops the capture loop, which otherwise reschedules itself every 250 ms.
		handler.removeMessages(ScanHandler.MSG_REQUEST_AUTO_FOCUS_ONCE);

		// Preview stop and close run on a new background thread, so the main thread does not wait
		// on the camera.
		new Thread(new Runnable() {
			@Override
			public void run() {
				cameraController.stopPreview();
				cameraController.close();
			}
		}).start();
	}

	public void onClickButtonCancel(View v) {
		releaseCamera();

		Logger.info(logTag, "onClickButtonCancel");
		reportCancelAction();

		Intent result = new Intent();
		result.putExtra("code", "");
		// Cancel returns RESULT_CANCELED, while keyboard entry returns RESULT_OK with an empty
		// code; the caller tells keyboard entry from a scan by that empty code.
		setResult(RESULT_CANCELED, result);
		finish();

		// フェードイン/フェードアウトアニメーション無し
		overridePendingTransition(0, 0);
	}

	public void onClickButtonKeyboard(View v) {
		releaseCamera();

		Logger.info(logTag, "onClickButtonKeyboard");
		reportKeyboardAction();

		Intent result = new Intent();
		result.putExtra("code", "");
		setResult(RESULT_OK, result);
		finish();

		// フェードイン/フェードアウトアニメーション無し
		overridePendingTransition(0, 0);
	}

	public void onClickButtonHints(View v) {
		Logger.info(logTag, "onClickButtonHints");

		// Disabled to prevent a second hint launch; onResume enables it again.
		findViewById(R.id.ocr_hint_button).setEnabled(false);

		Intent i = new Intent(this, ActivityResolver.getHintActivityClass(this));
		i.addFlags(0x00010000);
		startActivityForResult(i, 100);
	}

	private void initializeCamera3(SurfaceHolder holder) {
		Logger.debug(logTag, "Na:initializeCamera()");
		try {
			if (holder == null) {
				throw new IllegalStateException("SurfaceHolder is Null");
			}
			// Order matters: the camera opens on the surface, previews, and then registers
			// ScanHandler to receive decoded frames as MSG_RESULT.
			cameraController.open(holder);
			cameraController.startPreview();

			cameraController.requestOcrDecodeOnFocus(handler, ScanHandler.MSG_RESULT);

			// The top layout is made at least as large as both the preview and the visible
			// display; setViewHeight takes height first, so y goes before x.
			setViewHeight(topLayout,
					Math.max(cameraController.getPreviewSize().y, visibleDisplaySize.y),
					Math.max(cameraController.getPreviewSize().x, visibleDisplaySize.x));
			setViewHeight(previewView, cameraController.getPreviewSize().y,cameraController.getPreviewSize().x);

		} catch (Exception e) {
			// Any setup failure releases the camera and ends with result code 2.
			releaseCamera();
			Logger.debug(logTag, "camera initialize error:" + e.getClass() + ":" + e.getMessage());
			Intent result = new Intent();
			result.putExtra("code", "");
			setResult(2, result);
			finish();
		}
	}
	
	private void setViewHeight(View view, int height, int width){
		Logger.debug(logTag, "Na:setViewHeight " + width + "," + height);
		MarginLayoutParams mainParams = (MarginLayoutParams) view.getLayoutParams();
		mainParams.height = height;
		mainParams.width = width;
		view.setLayoutParams(mainParams);
	}

	protected boolean prepareOcrData() {
		boolean isSuccess = false;
		InputStream in = null;
		FileOutputStream out = null;
		try {	
			if(getFilesDir() != null){
				String dir_name = "tessdata";
				Logger.debug(logTag, "getFilesDir is null");
				// The OCR data lives in internal storage; any copy in the external files directory
				// is deleted below.
				tessDataPath = String.valueOf(getFilesDir() + "/" + dir_name);
				
				if(getExternalFilesDir(null) != null) {
					try {
						if (new File(getExternalFilesDir(dir_name) + "/"
								+ "eng.traineddata").delete()) {
						}
						
						File tmpDir = new File(String.valueOf(getExternalFilesDir(dir_name)));
						tmpDir.delete();
					} catch (Exception e) {
						// 例外は無視して良い
					}
				}
				
				File parentDir = new File(tessDataPath);
				if (!parentDir.exists()) {
					if (!parentDir.mkdir()) {
					}
				}

				File dataFile = new File(tessDataPath + "/" + "eng.traineddata");
				// The asset is copied again when the file is missing or its length differs from
				// the expected 320024 bytes; a file of that length is kept as it is.
				if (!dataFile.exists()
						|| dataFile.length() != 320024) { //320024 = tessdata.sizeof
					Logger.info(logTag, "eng.traineddata update: now=" + dataFile.length() + "expect=320024");
					// アセットからファイルのインストール
					in = getResources().getAssets().open(
							"eng.traineddata");
					out = new FileOutputStream(tessDataPath
							+ "/eng.traineddata", false);
					byte[] buffer = new byte[1024];
					int n;
					// Copies in 1 KB chunks until read returns -1; the stream is opened with
					// append false, so any old content is replaced.
					while ((n = in.read(buffer)) >= 0) {
						out.write(buffer, 0, n);
					}
				}

				// Success means the files directory exists and no IOException was thrown during
				// the copy.
				isSuccess = true;
			}
		} catch (IOException e) {
			Logger.error(logTag, e.getClass().getSimpleName());
		}finally{
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				// 例外無視して問題なし
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// 例外無視して問題なし
			}	
		}

		return isSuccess;
	}

	private static class ScanHandler extends Handler {

		private static final int MSG_RESULT = 1;
		private static final int MSG_REQUEST_AUTO_FOCUS_ONCE = 2;
		private static final int MSG_CAPTURE_INTERVAL_TIMER = 3;

		/**
		 * A weak reference keeps pending delayed messages from holding the activity; messages that
		 * arrive after it is gone or finishing are ignored.
		 */
		private final WeakReference<VoucherCodeActivity> activityRef;

		public ScanHandler(VoucherCodeActivity activity) {
			activityRef = new WeakReference<VoucherCodeActivity>(activity);
		}

		@Override
		public void handleMessage(final Message message) {
			VoucherCodeActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			switch (message.what) {
			case MSG_RESULT:
				// The camera manager posts the frame width in arg1, the height in arg2 and the
				// pixels as an int array in obj.
				final int dataWidth = message.arg1;
				final int dataHeight = message.arg2;
				final int[] data = (int[]) message.obj;
				activity.ocrDecode(data, dataWidth, dataHeight);
				break;

			case MSG_REQUEST_AUTO_FOCUS_ONCE:
				// Removes duplicates before capturing, then queues the next capture in 250 ms, so
				// at most one capture request is pending.
				removeMessages(MSG_REQUEST_AUTO_FOCUS_ONCE);
				activity.cameraController.capture();
				sendMessageDelayed(obtainMessage(MSG_REQUEST_AUTO_FOCUS_ONCE), 250);
				break;
			case MSG_CAPTURE_INTERVAL_TIMER:
				// 背景のハッシュが変わったらビューのサイズを再計算する
				if (DeviceUtil.isScreenshotRequired(activity.appContext)) {
					int hash = CustomApplication.getSequence();
					Logger.debug(logTag, "Na:MSG_CAPTURE_INTERVAL_TIMER mHash " + activity.lastHash + " hash " + hash);
					// Polling stops after the sequence stays the same for more than 10 polls: the
					// count rises to 11, and the next equal value, about 6 seconds in, ends the
					// chain.
					if(activity.lastHash == hash) {
						if(sameHashCount > 10) {
							removeMessages(MSG_CAPTURE_INTERVAL_TIMER);
							break;
						} else {
							sameHashCount++;
						}
					} else {
						// リセット
						sameHashCount = 0;
						activity.viewSizeReady = false;
						activity.setupViewSizes();
						activity.lastHash = hash;
					}
					removeMessages(MSG_CAPTURE_INTERVAL_TIMER);
					sendMessageDelayed(obtainMessage(MSG_CAPTURE_INTERVAL_TIMER), 500);
				}
				break;
			default:
				break;
			}
		}
	}

	private void ocrDecode(int[] data, int width, int height) {

		Logger.debug(logTag, "Na ocrDecode width " + width + ",height " + height);
		String result = "";
		try {

			int orientation = cameraController.getDisplayOrientation();
			// For display orientations 180 and 270 the pixel array is reversed in place, which
			// turns the frame by 180 degrees before sharpness and OCR.
			if(orientation == 180 || orientation == 270) {
				Logger.debug(logTag, "Na ocrDecode reverse");
				// リバース
				for (int i = 0; i < data.length / 2; i++) {
					int t = data[i];
					data[i] = data[data.length - 1 - i];
					data[data.length - 1 - i] = t;
				}
			}

			float sharpness = 0;
			// A failed sharpness parse leaves 0, which counts as blurry.
			try {
				sharpness = Float.parseFloat(
						ocrEngine.getSharpnessNormalized(data, 0, width, width, height));
			} catch (Exception e) {
				Logger.error(logTag, e.getClass().getSimpleName() + ":" + e.getMessage());
			}
			final float sharpnessLimit = 42;
			Logger.debug(logTag, "sharpness=" + sharpness + ",sharpnessLimit=" + sharpnessLimit);

			// A sharp frame arms the flag; a blurry frame with the flag armed cancels and restarts
			// autofocus and disarms it, otherwise it only arms it. Starting disarmed, blurry
			// frames alternate: arm, refocus, arm, refocus.
			if(sharpness < sharpnessLimit){
				if(sharpnessFlag) {
					cameraController.doCancelAutoFocus();
					cameraController.doAutoFocus();
					sharpnessFlag = false;
				} else {
					sharpnessFlag =true;
				}
			} else {
				sharpnessFlag =true;
			}

			// OCR runs on every frame, blurry or not; only a result in voucher format ends the
			// scan.
			result = ocrEngine.ocr(data, 0, width, width, height);
			Logger.info(logTag, "recognizedText=" + result);

			// A match returns RESULT_OK with the recognized text after feedback and camera
			// release.
			if (isVoucherCodeFormat(result)) {
				playFeedback();
				releaseCamera();

				Intent intent = new Intent();
				intent.putExtra("code", result);
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			Logger.error(logTag, e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	private boolean isVoucherCodeFormat(String result) {
		// Requires exactly 14 characters with dashes at indexes 4 and 9, e.g. "ABCD-EFGH-IJKL";
		// other characters are not checked.
		if (result.length() == 14
				&& result.substring(4, 5).equals("-")
				&& result.substring(9, 10).equals("-")) {
			return true;
		}
		return false;
	}

	private void keepScreenOn() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void allowScreenOff() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void vibrateFeedback() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates 100 ms, pauses 100 ms and vibrates 100 ms again, starting at once; -1 means no
		// repeat.
		final long[] pattern = { 0, 100, 100, 100 };
		vibrator.vibrate(pattern, -1);
	}

	private void cancelVibrate() {
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initSound() {
		// One stream on the music stream type, built with the builder from Lollipop on and the
		// older constructor before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
			soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
		} else {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}
		seSoundId = soundPool.load(this, R.raw.se_voucher, 1);
	}
	
    private void playSound() {
    	soundPool.play(seSoundId, 1f, 1f, 0, 0, 1f);
    }

	private void releaseSound() {
		if(soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	private void playFeedback() {
		// Exceptions are caught here so a feedback failure does not stop ocrDecode from returning
		// the code.
		try {
			if (DeviceUtil.shouldVibrate(appContext)) {
				vibrateFeedback();
			} else {
				playSound();
			}
		} catch (Exception e){
			Logger.error(logTag, e.getClass().getSimpleName());
		}
	}

	private void reportKeyboardAction() {
		// Both actions use ACTION_REDEEM_CODE; only the keyboard one includes an input type.
		HashMap<String, Object> actionData = new HashMap<String, Object>();
		actionData.put("redeption.action", "redeem");
		actionData.put("redeption.inputtype", "keyboard");
		actionData.put("redeption.pos", "preview");
		Analytics.INSTANCE.trackAction(Analytics.Action.ACTION_REDEEM_CODE, actionData);
	}

	private void reportCancelAction() {
		HashMap<String, Object> actionData = new HashMap<String, Object>();
		actionData.put("redeption.action", "cancel");
		actionData.put("redeption.pos", "preview");
		Analytics.INSTANCE.trackAction(Analytics.Action.ACTION_REDEEM_CODE, actionData);
	}

	private final OrientationListener orientationCallback = new OrientationListener() {
		@Override
		public void onRotationChanged(int oldRotation, int newRotation) {
			if(!isFinishing()) {
				Logger.debug(logTag, "Na:OrientationCallback #####");
				// Acts only when the rotation difference is even, e.g. 0 to 2 or 3 to 1 (a half
				// turn), not 0 to 1; Java keeps the sign, so -2 % 2 is 0 and still counts.
				int iterationRot = (orientationHelper.getCurrentRotation() - orientationHelper.getPreviousRotation());
				if (iterationRot % 2 == 0) {
					viewSizeReady = false;
					setupViewSizes();
					saveVisibleDisplaySize();
				}
			}
		}
	};
}
