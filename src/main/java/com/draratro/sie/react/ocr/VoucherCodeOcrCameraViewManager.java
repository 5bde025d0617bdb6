/*
 * Registers VoucherCodeOcrCameraView with React Native under the name RCTVoucherCodeOcrCameraView.
 * It creates each instance, ties the instance to the host lifecycle, passes the two text props
 * through, and on drop unhooks and cleans up the view.
 */
package com.draratro.sie.react.ocr;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.draratro.sie.react.util.LogUtils;

/**
 * React view manager for VoucherCodeOcrCameraView.
 */
public class VoucherCodeOcrCameraViewManager extends ViewGroupManager<VoucherCodeOcrCameraView> {

    private static final String MODULE_NAME = "RCTVoucherCodeOcrCameraView";

    //
    // Construction
    //

    @Override
    protected VoucherCodeOcrCameraView createViewInstance(ThemedReactContext reactContext) {
        LogUtils.trace(null, null);

        VoucherCodeOcrCameraView cameraView = new VoucherCodeOcrCameraView(reactContext);
        // Without this registration the view's onHostResume, onHostPause and onHostDestroy are
        // never called.
        reactContext.addLifecycleEventListener(cameraView);

        return cameraView;
    }

    @Override
    public void onDropViewInstance(VoucherCodeOcrCameraView cameraView) {
        LogUtils.trace(null, null);
        super.onDropViewInstance(cameraView);

        if (cameraView != null) {
            // The cast holds because createViewInstance builds every view with the
            // ThemedReactContext it receives.
            ThemedReactContext context = ((ThemedReactContext)cameraView.getContext());

            if (context != null) {
                // Removing the listener stops the context from calling a dropped view on later
                // lifecycle changes and from keeping a reference to it.
                context.removeLifecycleEventListener(cameraView);
            }

            cameraView.cleanupCallbacksAndDestroy();
        }
    }

    //
    // Javascript interface
    //

    @ReactProp(name = OcrCameraConstants.Props.INFORMATION_TEXT1)
    public void setInformationText1(VoucherCodeOcrCameraView cameraView, String text) {
        // React Native calls this each time the prop changes, with null when the prop is removed.
        LogUtils.trace(null, "text=%s", text);

        cameraView.setInformationText1(text);
    }

    @ReactProp(name = OcrCameraConstants.Props.INFORMATION_TEXT2)
    public void setInformationText2(VoucherCodeOcrCameraView cameraView, String text) {
        LogUtils.trace(null, "text=%s", text);

        cameraView.setInformationText2(text);
    }

    // ViewManager interface

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
