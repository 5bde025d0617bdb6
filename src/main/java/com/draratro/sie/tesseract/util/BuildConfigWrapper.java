package com.draratro.sie.tesseract.util;

import android.content.Context;

public class BuildConfigWrapper {

    /**
     * Always returns "np", and the context is never read.
     */
    public static String getPsnEnv(Context context) {
        // Hard code the psnEnv as 'np' here.
        return "np";
    }
}
