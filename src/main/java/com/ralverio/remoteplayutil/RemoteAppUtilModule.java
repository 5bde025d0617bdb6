/*
 * Lets JavaScript check for and open the Remote Play app through the bridge module
 * ReactRemoteAppUtil. Both bridge methods use getLaunchRemotePlayIntent, which asks the package
 * manager for the launch intent of the fixed package name. A null intent means the app is missing
 * or has no launcher entry. canLaunchRemotePlay only reports that as true or false, while
 * launchRemotePlay also needs a foreground activity to start from.
 */
package com.ralverio.remoteplayutil;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * A native module for checking and launching the Remote Play app.
 */
public class RemoteAppUtilModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "ReactRemoteAppUtil";
    private static final String REMOTE_PLAY_PACKAGE_NAME = "com.ralverio.remoteplay";

    public RemoteAppUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Determine if Remote Play device/app is available.
     */
    @ReactMethod
    public void canLaunchRemotePlay(Promise promise) {
        if (getLaunchRemotePlayIntent() != null) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    /**
     * Launch Remote Play device/app, if available.
     */
    @ReactMethod
    public void launchRemotePlay(Promise promise) {
        Intent launchRemotePlayIntent = getLaunchRemotePlayIntent();
        Activity currentActivity = getCurrentActivity();
        if (launchRemotePlayIntent != null && currentActivity != null) {
            // FLAG_ACTIVITY_TASK_ON_HOME places the Remote Play task above the home screen, so
            // leaving Remote Play goes home rather than back to this app.
            launchRemotePlayIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            currentActivity.startActivity(launchRemotePlayIntent);
            promise.resolve(Boolean.TRUE);
        } else {
            // A missing app and a missing activity give the same rejection, so callers cannot tell
            // the two cases apart.
            promise.reject(new JSApplicationCausedNativeException(
                    "Remote Play app could not open."));
        }
    }

    private Intent getLaunchRemotePlayIntent() {
        return getReactApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(REMOTE_PLAY_PACKAGE_NAME);
    }
}
