/*
 * Registers one native module and one view manager with React Native, each built on the given
 * application context. React calls both factory methods when it sets up the bridge.
 */
package com.ralverio.ssowebview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** The SSO web view library's package: the SsoWebView view manager and its cookie module. */
public class SsoWebViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module instance, and nothing is cached here between bridge
        // setups.
        return Collections.singletonList(new SsoWebViewCookieManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new SsoWebViewManager(reactContext));
    }
}
