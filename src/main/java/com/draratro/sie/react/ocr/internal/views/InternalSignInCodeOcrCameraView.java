/*
 * Sign-in code variant of the base camera view, using a camera manager in SIGNIN_CODE mode and the
 * engine's guest sign-in OCR.
 */
package com.draratro.sie.react.ocr.internal.views;

import android.content.Context;

import com.draratro.sie.react.ocr.internal.camera.OcrCameraConfigManager;
import com.draratro.sie.react.ocr.internal.camera.OcrCameraManager;
import com.draratro.sie.react.ocr.internal.ocr.VoucherOcrManager;

public final class InternalSignInCodeOcrCameraView extends InternalBaseOcrCameraView {

    /**
     * Assigned after super(context) returns, so getCameraManager would return null during the base
     * constructor, which does not call it.
     */
    private final OcrCameraManager mCameraManager;

    public InternalSignInCodeOcrCameraView(final Context context) {
        super(context);
        mCameraManager = new OcrCameraManager(context, OcrCameraConfigManager.Mode.SIGNIN_CODE);
        // Stays zero until onLayout reports the laid-out size.
        mCameraManager.setVisiblePreviewSize(0, 0);
    }

    @Override
    protected OcrCameraManager getCameraManager() {
        return mCameraManager;
    }

    @Override
    protected String onExecOcr(final VoucherOcrManager manager, final int[] pixels, final int width, final int height) {
        return manager.getVoucherOcr().ocrGuestSignIn(pixels, 0, width, width, height);
    }
}
