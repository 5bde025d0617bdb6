/*
 * Registers the OCR native module and two camera view managers with React Native, building new
 * instances on every call for the given context.
 */
package com.draratro.sie.react.ocr;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The camera OCR library's package: its error-code module (RNOcrCamera) and the voucher and sign-in code camera views. */
public class OcrCameraPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // One native module, bound to the React context passed in.
        return Collections.singletonList(new OcrCameraModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The explicit type argument makes both managers one List<ViewManager>.
        return Arrays.<ViewManager>asList(new VoucherCodeOcrCameraViewManager(), new SignInCodeOcrCameraViewManager());
    }
}
