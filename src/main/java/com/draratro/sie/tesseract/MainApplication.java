/*
 * Owns the process-wide ReactNativeHost and runs the native start-up sequence before any React
 * code loads. onCreate records start timing and initializes analytics, the security provider, SSO,
 * secure storage and TrustKit. Below API 24 it also installs an OkHttp client carrying TrustKit's
 * pins as the client of the React network module. The host builds its package list from singletons
 * and holders that onCreate has already initialized. A static flag, set from MainActivity.onPause,
 * lets other code ask whether the app has gone to the background at any time in this process.
 */
package com.draratro.sie.tesseract;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.aakashns.reactnativedialogs.ReactNativeDialogsPackage;
import com.azendoo.reactnativesnackbar.SnackbarPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.config.DomainPinningPolicy;
import com.datatheorem.android.trustkit.config.PublicKeyPin;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.droibit.android.reactnative.customtabs.CustomTabsPackage;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.imagepicker.ImagePickerPackage;
import com.joshblour.reactnativepermissions.ReactNativePermissionsPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.lugg.ReactNativeConfig.ReactNativeConfigPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.poberwong.launcher.IntentLauncherPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.smixx.fabric.FabricPackage;
import com.draratro.sie.react.ocr.OcrCameraPackage;
import com.draratro.sie.tesseract.adobemobile.AdobeMobileAnalyticsPackage;
import com.draratro.sie.tesseract.adobemobile.AnalyticsEventTracker;
import com.draratro.sie.tesseract.component.radiobutton.RadioButtonPackage;
import com.draratro.sie.tesseract.deviceinfo.DeviceInfoComplementPackage;
import com.draratro.sie.tesseract.fabric.FabricInitializer;
import com.draratro.sie.tesseract.fabric.FabricUtilityPackage;
import com.draratro.sie.tesseract.ls.client.SsoClientContextHolder;
import com.draratro.sie.tesseract.ls.react.LandspeederReactPackage;
import com.draratro.sie.tesseract.ls.react.module.sso.events.LsAnalyticsEventDispatcher;
import com.draratro.sie.tesseract.ls.service.SsoServiceConfigurator;
import com.draratro.sie.tesseract.notification.FcmReactPackage;
import com.draratro.sie.tesseract.notification.event.ReactFcmGlobalContext;
import com.draratro.sie.tesseract.persistent.PersistentInfoReactPackage;
import com.draratro.sie.tesseract.platformprivacy.PlatformPrivacyPackage;
import com.draratro.sie.tesseract.provider.SigninUserUtilPackage;
import com.draratro.sie.tesseract.secure.SecureResource;
import com.draratro.sie.tesseract.secure.SecureResourceReactPackage;
import com.draratro.sie.tesseract.share.CustomSharePackage;
import com.draratro.sie.tesseract.util.RemoteAppUtilPackage;
import com.draratro.sie.tesseract.util.SystemUtilReactPackage;
import com.draratro.sie.tesseract.util.SystemWebViewUtilPackage;
import com.tkporter.fabrictwitterkit.FabricTwitterKitPackage;
import com.urbanairship.reactnative.ReactAirshipPackage;

import fr.bamlab.rnimageresizer.ImageResizerPackage;

import io.realm.react.RealmReactPackage;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class MainApplication extends Application implements ReactApplication {
  static {
    // Runs when the class loads, before onCreate, so AppCompat can inflate vector drawables from
    // resources in every later view.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * Only ever set to true, so once set it stays true until the process ends.
   */
  private static boolean sAppEverBeenPaused = false;

  private OkHttpClient mOkHttpClient = null;

  /**
   * Set AppPausedStatus from MainActivity's onPause method
   */
  static void setAppPausedStatus() {
    sAppEverBeenPaused = true;
    Log.w("MainApp", "setAppPausedStatus called");
  }

  /**
   * Check if app has been paused.
   *
   * @return true if app has been paused else false.
   */
  public static boolean hasAppBeenPaused() {
    Log.w("MainApp", String.format("hasAppBeenPaused=%b", sAppEverBeenPaused));
    return sAppEverBeenPaused;
  }

  private static void applySecurityPatchViaGooglePlayService(Context context) {
    try {
      // Updates the device's security provider through Google Play services. Both failures are
      // only logged, and start-up goes on with the existing provider.
      ProviderInstaller.installIfNeeded(context);
    } catch (GooglePlayServicesRepairableException e) {
      Log.w("MainApp", "Failed to apply Play provider: GPSRE");
    } catch (GooglePlayServicesNotAvailableException e) {
      Log.w("MainApp", "Failed to apply Play provider: GPSNAE");
    }
  }

  private static void applyPatchForAppCompat() {
    try {
      // Calls the static get() through reflection to create that singleton at start-up; any
      // failure is only logged.
      Class<?> appCompatDrawableManager =
              Class.forName("android.support.v7.widget.AppCompatDrawableManager");
      appCompatDrawableManager.getMethod("get").invoke(null);
    } catch (ClassNotFoundException e) {
      Log.w("MainApp", "Failed to patch AppCompat: CNFE");
    } catch (NoSuchMethodException e) {
      Log.w("MainApp", "Failed to patch AppCompat: NSAE");
    } catch (InvocationTargetException e) {
      Log.w("MainApp", "Failed to patch AppCompat: ITE");
    } catch (IllegalAccessException e) {
      Log.w("MainApp", "Failed to patch AppCompat: IAE");
    }
  }

  /**
   * Must run after TrustKit is initialized, because it reads TrustKit's configured policies. Each
   * pin of each policy becomes one CertificatePinner entry for that hostname; a host with two pins
   * gets two entries, and OkHttp accepts the connection if either one matches.
   */
  private OkHttpClient initializeOkHttpClientWithCertificatePinner() {
    Set<DomainPinningPolicy> policies = TrustKit.getInstance().getConfiguration().getAllPolicies();
    CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
    for (DomainPinningPolicy policy : policies) {
      for (PublicKeyPin pin : policy.getPublicKeyPins()) {
        // OkHttp expects each pin as "sha256/" followed by the hash, hence the prefix.
        pinnerBuilder.add(policy.getHostname(), "sha256/" + pin.toString());
      }
    }
    CertificatePinner certificatePinner = pinnerBuilder.build();

    // Starts from React Native's default client so its settings are kept and only the pinner is
    // added.
    OkHttpClient client = OkHttpClientProvider.createClient();
    client = client.newBuilder().certificatePinner(certificatePinner).build();
    return client;
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Disables the developer menu and loading from the dev server, so the bundled JavaScript is
      // used.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The package list is read when the host first creates its React instance, so
      // SsoClientContextHolder must be initialized by then. Two packages come from getInstance()
      // singletons, and the FabricTwitterKitPackage one also receives activity results from
      // MainActivity.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
          new RNCWebViewPackage(),
          new ReactAirshipPackage(),
          new RNFetchBlobPackage(),
          new ImageResizerPackage(),
          new ImagePickerPackage(),
          new PickerPackage(),
          new CustomTabsPackage(),
          new SnackbarPackage(),
          new IntentLauncherPackage(),
          new ReactNativeConfigPackage(),
          new RealmReactPackage(),
          new LinearGradientPackage(),
          new LandspeederReactPackage(SsoClientContextHolder.getContext()),
          new SigninUserUtilPackage(),
          new NativeHelperReactPackage(),
          new VectorIconsPackage(),
          new FabricPackage(),
          FabricTwitterKitPackage.getInstance(),
          AdobeMobileAnalyticsPackage.getInstance(),
          new ReactVideoPackage(),
          new RNI18nPackage(),
          new RNDeviceInfo(),
          new FcmReactPackage(),
          new OcrCameraPackage(),
          new RemoteAppUtilPackage(),
          new ReactNativePermissionsPackage(),
          new PersistentInfoReactPackage(),
          new ReactNativeDialogsPackage(),
          new SecureResourceReactPackage(),
          new SystemWebViewUtilPackage(),
          new CustomSharePackage(),
          new SystemUtilReactPackage(),
          new RadioButtonPackage(),
          new FabricUtilityPackage(),
          new PlatformPrivacyPackage(),
          new DeviceInfoComplementPackage());
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    // Uses the same elapsed-time clock as MainActivity.onCreate, so NativePerformanceWatcher can
    // compare the two start points.
    long startTime = SystemClock.elapsedRealtime();
    NativeHelperReactModule.setAppStartTime(System.currentTimeMillis());
    NativePerformanceWatcher.INSTANCE.setAppCreateStartTime(startTime);

    super.onCreate();

    // Runs right after super.onCreate, before any view or React code is created.
    applyPatchForAppCompat();

    Context context = getApplicationContext();
    AnalyticsEventTracker.initialize(context);

    LsAnalyticsEventDispatcher.INSTANCE.initialize(context);

    // Apply security fix
    applySecurityPatchViaGooglePlayService(context);

    ReactFcmGlobalContext.INSTANCE.initialize(this, context);

    // Must come before any React Native native library is loaded; false means no exopackage.
    SoLoader.init(this, /* native exopackage */ false);
    // SSO is configured before the context holder is set, and both happen before the host builds
    // LandspeederReactPackage.
    SsoServiceConfigurator.initialize();
    SsoClientContextHolder.initialize(context);

    SecureResource.getInstance().init(context);

    FabricInitializer fabricInitializer = FabricInitializer.getInstance();
    fabricInitializer.initializeKits(context);

    // The pinning below reads the configuration TrustKit loads here, so this call must come first.
    TrustKit.initializeWithNetworkSecurityConfiguration(this);

    // Below API 24, pin certificates in the OkHttp client used by the network module
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      // From API 24 on, the platform applies the pins of the network security configuration
      // itself; older versions rely on this OkHttp pinner instead.
      mOkHttpClient = initializeOkHttpClientWithCertificatePinner();
      // The factory returns the same client on every call, so all network module clients share one
      // pinned instance and its connection pool.
      OkHttpClientProvider.setOkHttpClientFactory(new OkHttpClientFactory() {
        @Override
        public OkHttpClient createNewNetworkModuleClient() {
          return mOkHttpClient;
        }
      });
    }

    // Marks the end of application start-up for the timing recorded at the top of this method.
    NativeHelperReactModule.setAppCreateEndTime(System.currentTimeMillis());
  }
}
