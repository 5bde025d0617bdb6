/*
 * Registers the Landspeeder native parts with React Native: one WebView view manager and one SSO
 * native module. Each create call builds new instances, and every module created this way shares
 * the client context given to the constructor.
 */
package com.draratro.sie.tesseract.ls.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederClientContext;
import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederModule;
import com.draratro.sie.tesseract.ls.react.view.webview.LandspeederWebViewManager;

import java.util.Arrays;
import java.util.List;

public class LandspeederReactPackage implements ReactPackage {

    /**
     * May be null; LandspeederModule then skips library registration and does not pass results on.
     */
    private final LandspeederClientContext mLandspeederClientContext;

    public LandspeederReactPackage(LandspeederClientContext landspeederClientContext) {
        mLandspeederClientContext = landspeederClientContext;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new LandspeederWebViewManager(reactContext)
        );
    }

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new LandspeederModule(reactContext, mLandspeederClientContext)
        );
    }

}
