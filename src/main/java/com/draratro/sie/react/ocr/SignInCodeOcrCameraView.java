/*
 * Sign-in variant of the wrapper. It builds an InternalSignInCodeOcrCameraView, adds it as the
 * first full-size child, and turns the child's recognition and error callbacks into SignInCode
 * events for JavaScript, while the prop setters go straight to the child.
 */
package com.draratro.sie.react.ocr;

import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.react.ocr.internal.views.InternalBaseOcrCameraView;
import com.draratro.sie.react.ocr.internal.views.InternalSignInCodeOcrCameraView;

/**
 * React wrapper for InternalSignInCodeOcrCameraView.
 */
public final class SignInCodeOcrCameraView extends BaseOcrCameraView {

    /**
     * Assigned in the constructor before addView, so the base hierarchy listener already treats it
     * as the camera view during that first add.
     */
    private final InternalSignInCodeOcrCameraView mInternalOcrCameraView;

    @Override
    protected InternalBaseOcrCameraView getInternalOcrCameraView() {
        return mInternalOcrCameraView;
    }

    //
    // Construction
    //

    public SignInCodeOcrCameraView(ReactContext reactContext) {
        super(reactContext);

        // Create internal camera view
        mInternalOcrCameraView = new InternalSignInCodeOcrCameraView(reactContext);

        mInternalOcrCameraView.setCameraOcrEventListener(new InternalBaseOcrCameraView.CameraOcrEventListener() {
            @Override
            public void onRecognized(String result) {
                WritableMap params = Arguments.createMap();
                // The recognized text goes under the key result, so JavaScript reads it as
                // event.result.
                params.putString(OcrCameraConstants.Events.SignInCodeCameraOcrRecognized.KEY_RESULT_TEXT, result);

                sendJsEvent(OcrCameraConstants.Events.SignInCodeCameraOcrRecognized.EVENT_NAME, params);
            }

            @Override
            public void onError(int code, String message) {
                WritableMap params = Arguments.createMap();
                // Whatever integer the internal view reports is passed unchanged, with its message
                // beside it.
                params.putInt(OcrCameraConstants.Events.SignInCodeCameraOcrError.KEY_ERROR_CODE, code);
                params.putString(OcrCameraConstants.Events.SignInCodeCameraOcrError.KEY_ERROR_MESSAGE, message);

                sendJsEvent(OcrCameraConstants.Events.SignInCodeCameraOcrError.EVENT_NAME, params);
            }
        });

        // Add internal camera view
        addView(mInternalOcrCameraView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    //
    // Javascript interface
    //

    @Override
    public void setInformationText1(String text) {
        mInternalOcrCameraView.setInformationText1(text);
    }

    @Override
    public void setInformationText2(String text) {
        mInternalOcrCameraView.setInformationText2(text);
    }
}
