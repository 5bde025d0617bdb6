/*
 * Lets JavaScript close the app. exitAndRemoveApp finishes the current activity and removes its
 * task from the recent-apps list, and does nothing when no activity is attached to the React
 * context.
 */
package com.ralverio.exitapp;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ExitAppReactModule extends ReactContextBaseJavaModule {
    private static final String NAME = "ExitApp";

    public ExitAppReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void exitAndRemoveApp() {
        final Activity currentActivity = this.getReactApplicationContext().getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.finishAndRemoveTask();
        }
    }
}
