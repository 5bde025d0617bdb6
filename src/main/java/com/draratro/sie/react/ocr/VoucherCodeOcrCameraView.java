/*
 * Voucher variant of the wrapper. It builds an InternalVoucherCodeOcrCameraView, adds it as the
 * first full-size child, and turns the child's recognition and error callbacks into VoucherCode
 * events for JavaScript, while the prop setters go straight to the child.
 */
package com.draratro.sie.react.ocr;

import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.react.ocr.internal.views.InternalBaseOcrCameraView;
import com.draratro.sie.react.ocr.internal.views.InternalVoucherCodeOcrCameraView;

/**
 * React wrapper for InternalVoucherCodeOcrCameraView.
 */
public final class VoucherCodeOcrCameraView extends BaseOcrCameraView {

    /**
     * Assigned in the constructor before addView, so the base hierarchy listener already treats it
     * as the camera view during that first add.
     */
    private final InternalVoucherCodeOcrCameraView mInternalOcrCameraView;

    @Override
    protected InternalBaseOcrCameraView getInternalOcrCameraView() {
        return mInternalOcrCameraView;
    }

    //
    // Construction
    //

    public VoucherCodeOcrCameraView(ReactContext reactContext) {
        super(reactContext);

        // Create internal camera view
        mInternalOcrCameraView = new InternalVoucherCodeOcrCameraView(reactContext);

        mInternalOcrCameraView.setCameraOcrEventListener(new InternalBaseOcrCameraView.CameraOcrEventListener() {
            @Override
            public void onRecognized(String result) {
                WritableMap params = Arguments.createMap();
                // The recognized text goes under the key result, so JavaScript reads it as
                // event.result.
                params.putString(OcrCameraConstants.Events.VoucherCodeCameraOcrRecognized.KEY_RESULT_TEXT, result);

                sendJsEvent(OcrCameraConstants.Events.VoucherCodeCameraOcrRecognized.EVENT_NAME, params);
            }

            @Override
            public void onError(int code, String message) {
                WritableMap params = Arguments.createMap();
                // Whatever integer the internal view reports is passed unchanged, with its message
                // beside it.
                params.putInt(OcrCameraConstants.Events.VoucherCodeCameraOcrError.KEY_ERROR_CODE, code);
                params.putString(OcrCameraConstants.Events.VoucherCodeCameraOcrError.KEY_ERROR_MESSAGE, message);

                sendJsEvent(OcrCameraConstants.Events.VoucherCodeCameraOcrError.EVENT_NAME, params);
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
