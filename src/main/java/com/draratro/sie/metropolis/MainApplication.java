/*
 * Sets up the process and the app's React Native host. onCreate runs in a fixed order: it captures
 * start timestamps, attaches perf listeners and starts Bugsnag before anything else can fail. It
 * then loads native libraries, brings up analytics, SSO and the session for the app id, builds one
 * OkHttp client shared with React Native networking, and hands secure resource setup to a
 * background thread. The host builds its package list from autolinked packages plus nine manual
 * ones, and a static flag records whether the launcher screen has ever paused.
 */
package com.draratro.sie.metropolis;

import app.device.AppInfo;
import app.device.DeviceInfo;
import app.perf.AppStartTracker;
import app.perf.ReactFabricPerfWatcher;
import app.perf.ReactMarkerPerfWatcher;
import app.secure.SecureResourceManager;
import app.secure.SecureResourceReactPackage;
import app.sso.SessionManager;
import app.sso.SsoInitializer;
import deeplink.DeepLinkPackage;
import shell.BranchHelper;

import session.SessionReactPackage;

import media.MediaReactPackage;

import abtest.AbTestReactPackage;

import appmodules.AppReactPackage;

import apprating.AppRatingReactPackage;

import app.util.AppExecutors;

import util.IdProvider;

import factory.ResolvedValueFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.wonday.orientation.OrientationActivityLifecycle;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.ralverio.persistent.PersistentDataManager;
import com.alvilia.psxandroid.BuildConfig;
import com.draratro.sie.metropolis.credential.ClientInfoPackage;
import com.draratro.sie.tesseract.NativeHelperReactModule;
import com.draratro.sie.tesseract.adobemobile.AnalyticsEventTracker;
import com.shopify.reactnative.flash_list.ReactNativeFlashListPackage;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

public class MainApplication extends Application implements ReactApplication {

    private static boolean sAppEverBeenPaused = false;

    /**
     * Set when the launcher screen pauses; once set it stays true for the rest of the process.
     */
    public static void setAppPausedStatus() {
        sAppEverBeenPaused = true;
    }

    /**
     * Whether the launcher screen has been paused in this process (SystemUtilReactModule's
     * hasAppBeenInactive).
     */
    public static boolean hasAppBeenPaused() {
        return sAppEverBeenPaused;
    }

    /**
     * There is one host per application instance; React Native asks getReactNativeHost for it, and
     * its overrides take the package list, entry module and engine flags from BuildConfig.
     */
    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(
            this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The session is read from SessionManager when the package list is built, not when
            // this host is constructed.
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            // Packages that cannot be autolinked yet can be added manually here
            packages.add(new SessionReactPackage(SessionManager.getSession()));
            packages.add(new MediaReactPackage());
            packages.add(new AbTestReactPackage());
            packages.add(new SecureResourceReactPackage());
            packages.add(new AppReactPackage());
            packages.add(new DeepLinkPackage());
            packages.add(new AppRatingReactPackage());
            packages.add(new ClientInfoPackage());
            packages.add(new ReactNativeFlashListPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            // With the shown BuildConfig, these resolve to the old architecture with Hermes
            // enabled.
            return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
            return BuildConfig.IS_HERMES_ENABLED;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    private final ExitHelper exitHelper = new ExitHelper();

    public ExitHelper getExitHelper() {
        return exitHelper;
    }

    // Configure custom settings for the Bugsnag Android SDK.
    private Configuration buildBugsnagConfiguration() {
        // Starts from the settings declared in the app manifest, then overrides them below.
        Configuration supportConfig =
                Configuration.load(this);

        // Keep up to 100 historical breadcrumbs.
        supportConfig.setMaxBreadcrumbs(100);

        // Only enable reporting in the production release stage
        supportConfig.setEnabledReleaseStages(
                new HashSet<String>() { {
                    add("production");
                } });
        // Because the stage set here is the one listed as enabled, reporting is on in every build
        // that uses this configuration, debug builds included.
        supportConfig.setReleaseStage("production");

        supportConfig.getEnabledErrorTypes().setAnrs(true);
        supportConfig.getEnabledErrorTypes().setNdkCrashes(true);
        supportConfig.getEnabledErrorTypes().setUnhandledExceptions(true);
        supportConfig.getEnabledErrorTypes().setUnhandledRejections(true);

        // Add build information in Bugsnag metadata
        supportConfig.addMetadata("App", "GIT_SHA", BuildConfig.GIT_SHA);

        // Only these four breadcrumb types are kept; other types, such as network requests and
        // logs, are not recorded.
        supportConfig.setEnabledBreadcrumbTypes(
                new HashSet<BreadcrumbType>() { {
                    add(BreadcrumbType.NAVIGATION);
                    add(BreadcrumbType.STATE);
                    add(BreadcrumbType.ERROR);
                    add(BreadcrumbType.USER);
                } });

        // Extend custom info on error
        supportConfig.addOnError(new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                // Runs for each error event. DeviceInfo and AppInfo are rebuilt on every call, and
                // the hashed account id is read from persistent storage at that moment, so the
                // event carries the latest stored value.
                Context context = getApplicationContext();
                DeviceInfo deviceInfo = new DeviceInfo(context);
                AppInfo appInfo = new AppInfo(context);
                event.addMetadata("SpecialInfo", "hAccountId",
                        PersistentDataManager.getInstance(context).getValue("hashedAccountId"));
                event.addMetadata("SpecialInfo", "duid", deviceInfo.getAndroidId());
                // Operator names and granted permissions are attached only on real devices;
                // emulators get just the account and device ids.
                if (!deviceInfo.isEmulator()) {
                    event.addMetadata("SpecialInfo", "networkOperatorName", deviceInfo.getNetworkOperatorName());
                    event.addMetadata("SpecialInfo", "simOperatorName", deviceInfo.getSimOperatorName());
                    event.addMetadata("SpecialInfo", "grantedPermissions", appInfo.getRequestedPermissions());
                }
                // Returning true keeps the event; returning false would make Bugsnag discard it.
                return true;
            }
        });

        return supportConfig;
    }

    /**
     * Returns the client unchanged. The factory in onCreate calls this, so every OkHttp client
     * that React Native requests is the same instance built at startup.
     */
    private static OkHttpClient passThrough(OkHttpClient resolvedValue) {
        return resolvedValue;
    }

    void initInBackground() {
        final MainApplication app = this;
        // SecureResourceManager.init runs on the shared background executor, so onCreate returns
        // without waiting for it to finish.
        Executor exec = AppExecutors.getInstance().background();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                SecureResourceManager.getInstance().init(app);
            }
        });
    }

    /**
     * Broadcasts an "onConfigurationChanged" intent locally whenever the configuration changes.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The broadcast carries no extras, so receivers must read the new configuration
        // themselves. Only in-process receivers registered with LocalBroadcastManager see it.
        Intent intent = new Intent("onConfigurationChanged");
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(this);
        lb.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Wall-clock time goes to the start trackers. The monotonic elapsedRealtime value becomes
        // the base for React marker timings, so those timings are unaffected by clock changes.
        long currentTime = System.currentTimeMillis();
        long elapsedTime = SystemClock.elapsedRealtime();

        // Record the start timestamps before the RN framework setup.
        AppStartTracker.getInstance().recordAppStart(currentTime);
        NativeHelperReactModule.setAppStartTime(currentTime);
        ReactMarkerPerfWatcher.INSTANCE.setBaseTime(elapsedTime);
        // These listeners are attached before super.onCreate and before the host builds any React
        // instance, so the earliest markers are captured.
        ReactMarker.addListener(ReactMarkerPerfWatcher.INSTANCE);
        ReactMarker.addFabricListener(ReactFabricPerfWatcher.INSTANCE);

        // Initialize Bugsnag error reporting as early as possible
        Bugsnag.start(this, buildBugsnagConfiguration());
        super.onCreate();


        try {
            // A failure here stops startup with a RuntimeException that keeps the cause. Bugsnag
            // is already running with unhandled exception reporting enabled, so the crash is
            // reported.
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (Exception e) {
            throw new RuntimeException("SoLoader.init() failed.", e);
        }

        Context context = getApplicationContext();
        // The older app's analytics tracker, which its AdobeMobileAnalytics module reports to.
        AnalyticsEventTracker.initialize(context);
        // Initialize the SSO library and create the SSO session for the client app ID.
        SsoInitializer.init();
        // The app id feeds both the SSO session and the HTTP client, so it is read once and both
        // are built from it.
        String appId = IdProvider.getId(context);
        SessionManager.init(context, appId);
        final OkHttpClient resolvedValue = ResolvedValueFactory.create(this, appId);

        // The client is built eagerly here, after SessionManager.init, and the factory never
        // builds another; see passThrough.
        OkHttpClientProvider.setOkHttpClientFactory(
                () -> passThrough(resolvedValue));


        // Initialize the secure resource manager on a background thread
        initInBackground();

        // This timestamp is taken after the synchronous setup above. The span from the first
        // timestamp covers Bugsnag, SoLoader, SSO and client setup, but not the background secure
        // resource work or the orientation and Branch calls below.
        long newCurrentTime = System.currentTimeMillis();
        AppStartTracker.getInstance().setLastStartTime(newCurrentTime);
        registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());

        BranchHelper.initBranch(this);
    }
}
