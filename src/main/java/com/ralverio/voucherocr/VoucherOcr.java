/*
 * Java side of a native OCR library. A static initializer loads three native libraries, and
 * instance methods pass an ARGB pixel array with width, height, length and offset to JNI calls for
 * sharpness and text recognition. Every result comes back as a string, and a leading colon marks
 * an error, which isError detects and getError maps to an Error value. ocrCommon reformats a
 * 12-character recognition result into three dash-separated groups.
 */
package com.ralverio.voucherocr;

public class VoucherOcr {

    public enum Error {
        ERROR_NONE,
        ERROR_UNKNOWN,
        ERROR_FATAL_ARGUMENTS,
        ERROR_FATAL_MEMORY,
        ERROR_SMALL_WIDTH_OR_HEIGHT,
        ERROR_BIG_WIDTH_OR_HEIGHT,
        ERROR_FOUND_BOUNDS,
        ERROR_SMALL_CHARACTERS,
        ERROR_OUT_OF_BOUNDS,
        ERROR_SHARPNESS,
        ERROR_TESSERACT,
        ERROR_RESULT_FORMAT
    }

    /**
     * The argument must be non-null, since calling startsWith on null throws NullPointerException.
     */
    public static boolean isError(String base64Response) {
        return base64Response.startsWith(":");
    }

    public static Error getError(String base64Response) {

        if (!base64Response.startsWith(":")) {
            return Error.ERROR_NONE;
        }

        // Names are checked by prefix in declaration order, so ":ERROR_SHARPNESS" and
        // ":ERROR_SHARPNESS more" both give ERROR_SHARPNESS; no listed name is a prefix of
        // another, so the first match is the only one.
        for (Error error : Error.values()) {
            if (base64Response.startsWith(":" + error)) {
                return error;
            }
        }

        // Reached for a colon-prefixed string that names no listed value, such as ":oops".
        return Error.ERROR_UNKNOWN;
    }

    static {
        // These libraries are loaded once, when the class is initialized, so they are present
        // before any native method below can run.
        System.loadLibrary("lept");
        System.loadLibrary("tess");
        System.loadLibrary("voucher_ocr");
    }

    public void initialize(final String dataPath) {

        nativeInitialize(dataPath);
    }

    public void terminate() {

        nativeTerminate();
    }

    public String getSharpness(final int[] argb, final int width, final int height, final int length, final int offset) {

        return nativeGetSharpness(argb, width, height, length, offset);
    }

    public String getSharpnessNormalized(final int[] argb, final int width, final int height, final int length, final int offset) {

        return nativeGetSharpnessNormalized(argb, width, height, length, offset);
    }

    public String ocr(final int[] argb, final int width, final int height, final int length, final int offset) {

        // Both flags are false here, while ocrGuestSignIn sets both to true.
        return ocrCommon(argb, width, height, length, offset, false, false);
    }

    public String ocrGuestSignIn(final int[] argb, final int width, final int height, final int length, final int offset) {

        return ocrCommon(argb, width, height, length, offset, true, true);
    }

    private String ocrCommon(final int[] argb, final int width, final int height, final int length, final int offset, final boolean useGrayscale, final boolean useSignIn) {

        String raw = nativeOcr(argb, width, height, length, offset, useGrayscale, useSignIn);

        // A 12-character result is formatted as XXXX-XXXX-XXXX
        if (!isError(raw) && raw.length() == 12) {
            return raw.substring(0, 4) + "-" + raw.substring(4, 8) + "-" + raw.substring(8, 12);
        } else {
            return raw;
        }
    }

    // Native (JNI) methods.

    private native void nativeInitialize(final String dataPath);

    private native void nativeTerminate();


    private native String nativeGetSharpness(final int[] argb, final int width, final int height, final int length, final int offset);

    private native String nativeGetSharpnessNormalized(final int[] argb, final int width, final int height, final int length, final int offset);

    private native String nativeOcr(final int[] argb, final int width, final int height, final int length, final int offset, final boolean useGrayscale, final boolean useSignIn);

}
