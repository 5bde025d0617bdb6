package com.draratro.sie.tesseract;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.facebook.react.ReactActivity;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.draratro.sie.tesseract.adobemobile.AnalyticsEventTracker;
import com.draratro.sie.tesseract.deeplink.DeepLinkUtil;
import com.draratro.sie.tesseract.deviceinfo.DeviceOrientation;
import com.draratro.sie.tesseract.notification.module.FcmSetting;
import com.draratro.sie.tesseract.prejsboot.PsAppNativeBootProcessor;
import com.draratro.sie.tesseract.util.RealPathUtil;
import com.tkporter.fabrictwitterkit.FabricTwitterKitPackage;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public class MainActivity extends ReactActivity {
  private int mDensityDpi;
  private Locale mLocale;

  private BackEventListenerStack mBackKeyOverrideModuleStack = new BackEventListenerStack();

  private void modifyIntent(Intent intent) {
    Uri intentUri = intent.getData();
    if (intentUri != null) {
      // Extract the scheme string and the callback path string
      String callbackPath = intentUri.getHost();
      String schemeString = intent.getScheme();

      // Both strings are checked for emptiness first, so the equals calls below never run on null.
      if (!TextUtils.isEmpty(schemeString) && !TextUtils.isEmpty(callbackPath)) {

        if (schemeString.equals("scepsapp") && callbackPath.equals("launch-various-view")) {
          // Set the new intent to the deep link Uri
          intent.setData(DeepLinkUtil.buildLaunchVariousViewUri(schemeString, callbackPath, intent.getExtras()));
          setIntent(intent);
        }

        if (schemeString.equals("scepsapp") && callbackPath.equals("notification")) {
          setIntent(intent);
        }
      }
    } else {
      // Process the Data Share from External App
      // Current support only the Text type sharing
      if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
        // The resulting params are pageName "post-anything" and param = {sharedText}; the text is
        // null if the sender put no EXTRA_TEXT.
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        Bundle paramBundle = new Bundle();
        Bundle params = new Bundle();
        paramBundle.putString("sharedText", sharedText);
        params.putBundle("param", paramBundle);
        params.putString("pageName", "post-anything");
        Uri shareDeepLinkUri = DeepLinkUtil.buildLaunchVariousViewUri("scepsapp", "launch-various-view", params);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(shareDeepLinkUri);
        setIntent(intent);
      }
    }
  }

  /**
   * @param intentUri intent that contains the Uri path to the image to be sent to Post Anything
   * @return a bundle that contains the target Image information
   */
  private Bundle extractImageInfo(Uri intentUri) {
    // Collects height, width, uri, path, fileSize, fileName and type for the shared image, all
    // read from the filesystem path that RealPathUtil resolves.
    Bundle bundle = new Bundle();
    String path = RealPathUtil.getRealPathFromURI(getApplicationContext(), intentUri);

    BitmapFactory.Options opt = new BitmapFactory.Options();
    // Decoding only the bounds fills outWidth and outHeight without allocating pixels; if the file
    // cannot be decoded, both stay at -1.
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, opt);
    final int width = opt.outWidth, height = opt.outHeight;

    bundle.putInt("height", height);
    bundle.putInt("width", width);
    bundle.putString("uri", "file://" + path);
    bundle.putString("path", path);

    try {
      File tempImageFile = new File(path);
      // File.length() returns 0 for a missing file, so fileSize is then 0 rather than an error.
      final double size = tempImageFile.length();
      bundle.putDouble("fileSize", size);
      bundle.putString("fileName", tempImageFile.getName());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // For example, "/sdcard/a.jpg" gives extension "jpg" and type "image/jpeg"; an unknown
    // extension leaves type null.
    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
    if (extension != null) {
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      bundle.putString("type", mime);
    }

    return bundle;

  }


  private void modifyImageIntent(Intent intent) {
    // With no EXTRA_STREAM the intent is left unchanged. Otherwise the params nest as
    // param.imageAttachment, holding the bundle from extractImageInfo, next to pageName
    // "post-anything".
    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (imageUri != null) {
      Bundle imageBundle = new Bundle();
      Bundle params = new Bundle();

      //Package the image bundle to the scheme bundle
      imageBundle.putBundle("imageAttachment", extractImageInfo(imageUri));
      params.putBundle("param", imageBundle);
      params.putString("pageName", "post-anything");
      Uri shareDeepLinkUri = DeepLinkUtil.buildLaunchVariousViewUri("scepsapp", "launch-various-view", params);
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(shareDeepLinkUri);
      setIntent(intent);
    }

  }

  private void clearMsgAppInstallStatus() {
    FcmSetting fcmSetting = new FcmSetting();
    fcmSetting.removeSetting(this, "MSG_APP_INSTALLED");
  }

  /**
   * The boot processor is reset and the activity finished before the React host is cleared. The
   * restart reuses getIntent(), which is the intent already rewritten into its deep-link form.
   */
  private void resetApp() {
    PsAppNativeBootProcessor.getInstance().reset();
    finish();
    ((MainApplication)getApplication()).getReactNativeHost().clear();
    Intent intent = getIntent();
    startActivity(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // FabricTwitterKitPackage.getInstance() returns the same instance MainApplication registers
    // with React, so activity results reach that package.
    FabricTwitterKitPackage.getInstance().onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Timing is recorded before anything else, so the boot work below is included in it.
    NativeHelperReactModule.setAppStartTime(System.currentTimeMillis());
    long startTime = SystemClock.elapsedRealtime();
    Context context = getApplicationContext();
    // A failure during native boot is rethrown unchecked, so the activity fails to create rather
    // than running without it.
    try {
      PsAppNativeBootProcessor.getInstance().reset();
      PsAppNativeBootProcessor.getInstance().start(context);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    NativePerformanceWatcher.INSTANCE.setReferenceAppStartTime(startTime);

    // If this is caused by external sharing, then change the behavior
    // to be as if this Tesseract launch requires scepsapp deep link
    Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();
    // Process share if it is what we expect
    if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
      modifyImageIntent(intent);
    } else {
      modifyIntent(intent);
    }
    super.onCreate(savedInstanceState);
    DeviceOrientation.lockPortraitIfPhone(this);

    // These are the baselines for onConfigurationChanged. Below API 17, mDensityDpi stays 0 and
    // the density check there is skipped as well.
    mLocale = Locale.getDefault();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      mDensityDpi = getResources().getConfiguration().densityDpi;
    }

    clearMsgAppInstallStatus();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    AnalyticsEventTracker.getInstance().collectLifecycleData(MainActivity.this);
  }

  @Override
  public void onPause() {
    super.onPause();
    AnalyticsEventTracker.getInstance().pauseCollectingLifecycleData();
    MainApplication.setAppPausedStatus();
  }

  @Override
  public void onNewIntent(Intent intent) {
    // If the new intent is launching from external app, then change the behavior
    // to be as if this Tesseract launch requires scepsapp deep link
    String action = intent.getAction();
    String type = intent.getType();
    // Process share if action and type are what we expect
    if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
        modifyImageIntent(intent);
    } else {
        modifyIntent(intent);
    }
    // The rewrite has to come before super.onNewIntent so that React receives the deep-link URI
    // rather than the raw share.
    super.onNewIntent(intent);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Locale newLocale;
    // On API 24 and later, the primary locale is the first entry of the LocaleList.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList newLocaleList = newConfig.getLocales();
      newLocale = newLocaleList.get(0);
    } else {
      newLocale = newConfig.locale;
    }

    // mLocale is not updated here, because resetApp finishes this activity and the new instance
    // captures the locale again in onCreate.
    if (!newLocale.equals(mLocale)) {
      resetApp();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      int newDensityDpi = newConfig.densityDpi;
      // DisplayMetricsHolder is rebuilt before the reset so the restarted React host lays out with
      // the new density.
      if (newDensityDpi != mDensityDpi) {
        mDensityDpi = newDensityDpi;
        // Reinitialize DisplayMetricsHolder to reflect the new density ratio
        DisplayMetricsHolder.initDisplayMetrics(this.getApplicationContext());
        resetApp();
      }
    }
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    // Called when React does not handle back; the task moves to the background instead of the
    // activity finishing.
    moveTaskToBack(true);
  }

  @Override
  public void onBackPressed() {
    // A registered listener consumes the press completely; React's back handling runs only when
    // the stack is empty.
    if (!mBackKeyOverrideModuleStack.onBackPress()) {
      super.onBackPressed();
    }
  }

  public void pushBackEventListener(OnBackEventListener listener) {
    mBackKeyOverrideModuleStack.push(listener);
  }

  public void removeBackEventListener(OnBackEventListener listener) {
    mBackKeyOverrideModuleStack.remove(listener);
  }

  /**
   * Keeps listeners newest first and without duplicates. Pushing A, B and then A again leaves [A,
   * B], so A gets the next back press. push and remove both ignore null listeners.
   */
  private class BackEventListenerStack {
    private Deque<OnBackEventListener> data = new ArrayDeque<>();

    void push(OnBackEventListener listener) {
      if (listener == null) return;
      if (data.contains(listener)) {
        data.remove(listener);
      }
      data.addFirst(listener);
    }

    void remove(OnBackEventListener listener) {
      if (listener == null) return;
      data.remove(listener);
    }

    boolean onBackPress() {
      OnBackEventListener top = data.peekFirst();
      if (top != null) {
        // Only the top listener is called, and the press counts as handled whatever that listener
        // does.
        top.onBackPressed();
        return true;
      }
      return false;
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Tesseract";
  }
}
