/*
 * Exposes two JS methods for a remote play companion package. canLaunchRemotePlay resolves true or
 * false by whether the package manager returns a launch intent, and launchRemotePlay starts that
 * intent from the current activity. Both call getLaunchRemotePlayIntent, so "can launch" means the
 * package is present and has a launcher activity.
 */
package com.draratro.sie.tesseract.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Util module for remote apps
 */
public class RemoteAppUtilModule extends ReactContextBaseJavaModule {
    private static final String REMOTE_PLAY_PACKAGE_NAME = "com.ralverio.remoteplay";
    private static final String MODULE_NAME = "ReactRemoteAppUtil";

    public RemoteAppUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private Intent getLaunchRemotePlayIntent() {
        PackageManager pm = getReactApplicationContext().getPackageManager();
        return pm.getLaunchIntentForPackage(REMOTE_PLAY_PACKAGE_NAME);
    }

    @ReactMethod
    public void canLaunchRemotePlay(Promise promise) {
        if (getLaunchRemotePlayIntent() != null) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void launchRemotePlay(Promise promise) {
        Intent intent = getLaunchRemotePlayIntent();
        Activity activity = getCurrentActivity();
        // Both are required: with no current activity the promise is rejected even when the app is
        // installed.
        if (intent != null && activity != null) {
            // Backing out of the launched app's task then returns to the home screen rather than
            // to this app.
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            activity.startActivity(intent);
            promise.resolve(true);
        } else {
            promise.reject(new JSApplicationCausedNativeException("Remote Play app could not open."));
        }
    }
}
