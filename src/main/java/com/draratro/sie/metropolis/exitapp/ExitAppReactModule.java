/*
 * Gives JavaScript, under the bridge name ExitApp, two ways to close the foreground screen: finish
 * the current activity and then call exit on the helper held by MainApplication, or finish it and
 * remove its task.
 */
package com.draratro.sie.metropolis.exitapp;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.draratro.sie.metropolis.MainApplication;

public class ExitAppReactModule  extends ReactContextBaseJavaModule {

    private static final String NAME = "ExitApp";

    public ExitAppReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void exitApp() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        // With no foreground activity, neither method can reach the application object, so both
        // return without effect and JavaScript gets no signal.
        if (activity != null) {
            activity.finish();
            ((MainApplication) activity.getApplication()).getExitHelper().exit();
        }
    }

    /**
     * Finishes the screen and removes its task from the recent apps; the process stays.
     */
    @ReactMethod
    public void exitAndRemoveApp() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            activity.finishAndRemoveTask();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
