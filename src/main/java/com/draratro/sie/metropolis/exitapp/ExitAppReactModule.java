package com.draratro.sie.metropolis.exitapp;

import android.app.Activity;

import com.adobe.marketing.mobile.MobileCore;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.draratro.sie.metropolis.MainApplication;

public class ExitAppReactModule  extends ReactContextBaseJavaModule {

    /**
     * JavaScript looks up this module by this name.
     */
    private static final String NAME = "ExitApp";

    public ExitAppReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void exitApp() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        // Without a current activity the call does nothing, and the exit helper is not invoked
        // either.
        if (activity != null) {
            activity.finish();
            ((MainApplication) MobileCore.i()).getExitHelper().exit();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
