/*
 * Sets up the process and holds its shared static state. prepare initializes the SDKs and the
 * app's singletons at most once per process, and onCreate calls it before recording the current
 * locale and density. A later locale change seen in onConfigurationChanged, or any flip of the
 * accessibility on/off state, calls restart. restart raises the restart flag, notifies listeners
 * and kills the process about half a second later. Static fields hold the ready flag, the GCM
 * enable flag and token, the GCM store and a sequence number, all reached through static
 * accessors.
 */
package com.alvilia.psxandroid;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.CompanionInitializer;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.remote.RemoteInitializer;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.gcm.GcmInformation;
import com.alvilia.psxandroid.gcm.GcmStore;
import com.alvilia.psxandroid.sso.SsoSession;

import java.util.Arrays;
import java.util.Locale;

public class CustomApplication extends Application {
    private final static String LOG_TAG = CustomApplication.class.getSimpleName();

    /**
     * This is the last accessibility state seen. The listener compares against it, so only a real
     * on/off change triggers a restart.
     */
    private boolean accessibilityEnabled;

    private Locale locale;
    /**
     * Below Android N this stays 0, so density never differs between configurations on those
     * versions.
     */
    private int densityDpi;

    /**
     * Set in the constructor; getInstance returns the last CustomApplication constructed.
     */
    private static CustomApplication instance;
    /**
     * Created when the class loads, so the GCM store accessors work even before prepare runs.
     */
    private static final GcmStore gcmStore = new GcmStore();
    /**
     * Read and written only inside the synchronized prepare. Once set, later calls return at once.
     */
    private static boolean prepared;
    private static boolean ready;
    private static boolean gcmEnabled;
    private static Object gcmToken;
    private static int sequence;

    @Override
    public void onCreate() {

        super.onCreate();
        Logger.verbose(LOG_TAG, "onCreate()");

        // prepare is static and guarded, so if something else already ran it, this call returns
        // immediately.
        prepare(getApplicationContext());

        // Configuration initialized...
        updateLocaleAndDensity(getResources().getConfiguration());

        AccessibilityManager accessibilityManager =
                (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityEnabled = accessibilityManager.isEnabled();
        accessibilityManager.addAccessibilityStateChangeListener(new AccessibilityManager.AccessibilityStateChangeListener() {
            @Override
            public void onAccessibilityStateChanged(boolean enabled) {
                Logger.debug(LOG_TAG, "onAccessibilityStateChanged. " + enabled);
                // Callbacks that repeat the stored state do nothing; only a change restarts the
                // app and kills the process.
                if (accessibilityEnabled != enabled) {
                    accessibilityEnabled = enabled;
                    Logger.debug(LOG_TAG, "restart...");
                    restart(getApplicationContext(), true);
                }
            }
        });
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Logger.verbose(LOG_TAG, "onTerminate");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.verbose(LOG_TAG, "onConfigurationChanged newConfig:" + newConfig);
        if (isConfigChanged(newConfig)) {
            Logger.warn(LOG_TAG, "need restart...");
            restart(getApplicationContext(), true);
        }
    }

    /**
     * The process's setup for the old classes. MainApplication is the running Application, so the
     * old screens run it (BaseActivity) once, before their first screen; as the Application,
     * onCreate runs it.
     */
    public static synchronized void prepare(Context context) {
        if (prepared) {
            return;
        }
        // The flag is set before any initializer runs. If one of them throws, a later call still
        // returns early and does not retry.
        prepared = true;

        // Facebook SDK initialize
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp((Application) context.getApplicationContext());

        // AuthManager initialized...
        AuthManager.initialize(context);

        // CompanionInitializer initialized...
        CompanionInitializer.init(context);

        // GroupMessageImages initialized...
        GroupMessageImages.INSTANCE.initialize(context);

        // AppCacheManager initialized...
        AppCacheManager.INSTANCE.initialize(context);

        // SettingsInitializer initialized...
        SettingsInitializer.INSTANCE.initialize(context);

        RemoteInitializer.INSTANCE.initialize(context);

        // gcmEnabled starts false, so isGcmActive is false until setGcmEnabled(true).
        gcmEnabled = false;
        // ready turns true before Analytics and the SSO session are started.
        ready = true;

        Analytics.INSTANCE.initialize(context);

        SsoSession ssoSession = new SsoSession();
        ssoSession.prepare();
        ssoSession.checkSession();
    }

    public CustomApplication() {
        instance = this;
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void updateLocaleAndDensity(Configuration configuration) {
        // From Android N the locale comes from Locale.getDefault and the density from the
        // configuration. Earlier versions use Configuration.locale and keep the density at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Locale.getDefault();
            densityDpi = configuration.densityDpi;
        } else {
            locale = configuration.locale;
            densityDpi = 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isConfigChanged(Configuration newConfig) {
        Locale newLocale;
        boolean result = false;
        int newDensityDpi;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newLocale = Locale.getDefault();
            newDensityDpi = newConfig.densityDpi;
        } else {
            newLocale = newConfig.locale;
            newDensityDpi = 0;
        }

        Logger.info(LOG_TAG, "locale: [before]" + locale + " [after]" + newLocale);
        // Only the locale decides the result; the density is logged but not compared. For example,
        // a switch from en_US to ja_JP returns true, while a density change from 420 to 480 with
        // the same locale returns false.
        if (!newLocale.equals(locale)) {
            result = true;
        }

        Logger.info(LOG_TAG, "densityDpi: [before]" + (densityDpi) + " [after]" + newDensityDpi);
        // update locale and densityDpi
        updateLocaleAndDensity(newConfig);

        return result;
    }

    public static void restart(Context context, boolean killProcess) {
        // The flag is set and listeners are notified before any kill is scheduled.
        AppState.setRestartRequested(true);
        AppEventNotifier.notifyRestart(context);
        if (killProcess) {
            // The caller returns at once, and the process is killed about 500 ms later on a
            // separate thread. If the sleep is interrupted, the kill happens immediately.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).start();
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static void setGcmEnabled(boolean enabled) {
        gcmEnabled = enabled;
    }

    public static void setGcmToken(Object token) {
        gcmToken = token;
    }

    public static Object getGcmToken() {
        return gcmToken;
    }

    public static void clearGcmToken() {
        gcmToken = null;
    }

    public static int getSequence() {
        return sequence;
    }

    public static void setSequence(int newSequence) {
        sequence = newSequence;
    }

    public static void resetSequence() {
        sequence = 0;
    }

    /**
     * Hashes the ARGB value of every pixel with Arrays.hashCode, so two bitmaps of the same size
     * with the same pixels get the same hash. This allocates width*height ints; a 1000x1000 bitmap
     * needs a 4 MB array.
     */
    public static int bitmapHash(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return Arrays.hashCode(pixels);
    }

    public static GcmInformation getGcmInformation(int type) {
        return gcmStore.get(type);
    }

    public static void storeGcmInformation(GcmInformation response) {
        gcmStore.put(response);
    }

    public static void setPushEnabled(boolean isEnabled) {
        gcmStore.setPushEnabled(isEnabled);
    }

    public static void setPushVisible(boolean isVisible) {
        gcmStore.setPushVisible(isVisible);
    }

    public static boolean isGcmActive() {
        // Both conditions must hold: GCM has been enabled through setGcmEnabled, and the store
        // reports itself active.
        return gcmEnabled ? gcmStore.isActive() : false;
    }

    public static boolean hasGcmData() {
        return gcmStore.hasData();
    }
}
