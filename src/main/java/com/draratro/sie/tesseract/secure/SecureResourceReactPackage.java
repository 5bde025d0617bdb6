/*
 * Registers SecureResourceReactModule with React Native and adds no view managers. Each
 * createNativeModules call builds a new module, which calls init on the shared SecureResource
 * again; that call does nothing once a token is held.
 */
package com.draratro.sie.tesseract.secure;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SecureResourceReactPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new SecureResourceReactModule(reactContext));
    }
}
