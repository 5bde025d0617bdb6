/*
 * Exposes the error code values to JavaScript as constants of a native module, so scripts can
 * compare the errorCode field of error events and split it with the masks. It holds no state, and
 * getConstants builds a new map on each call.
 */
package com.draratro.sie.react.ocr;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

public class OcrCameraModule extends ReactContextBaseJavaModule {

    /**
     * JavaScript finds this module among the native modules under this name, so renaming it breaks
     * any script that reads these constants.
     */
    private static final String MODULE_NAME = "RNOcrCamera";

    //
    // Construction
    //

    public OcrCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    //
    // React Native Module interface
    //

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // The published keys differ from the Java names: categories get an ERROR_CATEGORY_ prefix
        // and detail codes an ERROR_CODE_ prefix, so ERROR_OCR_SHARPNESS is published as
        // ERROR_CODE_OCR_SHARPNESS.
        constants.put("SUCCESS", OcrCameraConstants.ErrorCode.SUCCESS);

        // With the masks, a script can split a received code itself; for 0x2001, code &
        // _ERROR_CATEGORY_MASK equals ERROR_CATEGORY_CAMERA.
        constants.put("_ERROR_CATEGORY_MASK", OcrCameraConstants.ErrorCode._CATEGORY_MASK);
        constants.put("_ERROR_CODE_MASK", OcrCameraConstants.ErrorCode._CODE_MASK);

        constants.put("ERROR_CATEGORY_GENERIC", OcrCameraConstants.ErrorCode.CATEGORY_GENERIC);

        constants.put("ERROR_CATEGORY_CAMERA", OcrCameraConstants.ErrorCode.CATEGORY_CAMERA);
        constants.put("ERROR_CODE_CAMERA_IO", OcrCameraConstants.ErrorCode.ERROR_CAMERA_IO);

        constants.put("ERROR_CATEGORY_OCR", OcrCameraConstants.ErrorCode.CATEGORY_OCR);
        // Each ErrorCode constant appears in this map, and a code added there is visible to
        // scripts only once it is also put here.
        constants.put("ERROR_CODE_OCR_UNKNOWN", OcrCameraConstants.ErrorCode.ERROR_OCR_UNKNOWN);
        constants.put("ERROR_CODE_OCR_FATAL_ARGUMENTS", OcrCameraConstants.ErrorCode.ERROR_OCR_FATAL_ARGUMENTS);
        constants.put("ERROR_CODE_OCR_FATAL_MEMORY", OcrCameraConstants.ErrorCode.ERROR_OCR_FATAL_MEMORY);
        constants.put("ERROR_CODE_OCR_SMALL_WIDTH_OR_HEIGHT", OcrCameraConstants.ErrorCode.ERROR_OCR_SMALL_WIDTH_OR_HEIGHT);
        constants.put("ERROR_CODE_OCR_BIG_WIDTH_OR_HEIGHT", OcrCameraConstants.ErrorCode.ERROR_OCR_BIG_WIDTH_OR_HEIGHT);
        constants.put("ERROR_CODE_OCR_FOUND_BOUNDS", OcrCameraConstants.ErrorCode.ERROR_OCR_FOUND_BOUNDS);
        constants.put("ERROR_CODE_OCR_SMALL_CHARACTERS", OcrCameraConstants.ErrorCode.ERROR_OCR_SMALL_CHARACTERS);
        constants.put("ERROR_CODE_OCR_OUT_OF_BOUNDS", OcrCameraConstants.ErrorCode.ERROR_OCR_OUT_OF_BOUNDS);
        constants.put("ERROR_CODE_OCR_SHARPNESS", OcrCameraConstants.ErrorCode.ERROR_OCR_SHARPNESS);
        constants.put("ERROR_CODE_OCR_TESSERACT", OcrCameraConstants.ErrorCode.ERROR_OCR_TESSERACT);
        constants.put("ERROR_CODE_OCR_RESULT_FORMAT", OcrCameraConstants.ErrorCode.ERROR_OCR_RESULT_FORMAT);

        return constants;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
