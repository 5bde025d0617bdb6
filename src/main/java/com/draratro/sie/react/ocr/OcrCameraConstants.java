/*
 * Holds the constants shared by the views, managers and module. These are the log tag, the packed
 * integer error codes, the two prop names, and the event names and payload keys sent to JavaScript
 * for each of the two camera kinds.
 */
package com.draratro.sie.react.ocr;

public class OcrCameraConstants {

    private OcrCameraConstants() {
    }

    public static final String TAG = "ps-ocr";

    public static class ErrorCode {

        /**
         * Each error code packs a category in bits 12 to 15 and a detail code in the low 12 bits;
         * ERROR_OCR_SHARPNESS, 0x3009, masked with _CATEGORY_MASK gives 0x3000, CATEGORY_OCR, and
         * masked with _CODE_MASK gives 9.
         */
        public static final int _CATEGORY_MASK = 0x0000F000;
        public static final int _CODE_MASK     = 0x00000FFF;

        /**
         * Zero masks to category 0, so it falls in none of the categories below.
         */
        public static final int SUCCESS = 0;

        /**
         * No detail code is defined under this category here.
         */
        public static final int CATEGORY_GENERIC = 0x00001000;

        public static final int CATEGORY_CAMERA = 0x00002000;
        public static final int ERROR_CAMERA_IO = 0x00002001;

        public static final int CATEGORY_OCR = 0x00003000;
        public static final int ERROR_OCR_UNKNOWN = 0x00003001;
        public static final int ERROR_OCR_FATAL_ARGUMENTS = 0x00003002;
        public static final int ERROR_OCR_FATAL_MEMORY = 0x00003003;
        public static final int ERROR_OCR_SMALL_WIDTH_OR_HEIGHT = 0x00003004;
        public static final int ERROR_OCR_BIG_WIDTH_OR_HEIGHT = 0x00003005;
        public static final int ERROR_OCR_FOUND_BOUNDS = 0x00003006;
        public static final int ERROR_OCR_SMALL_CHARACTERS = 0x00003007;
        public static final int ERROR_OCR_OUT_OF_BOUNDS = 0x00003008;
        public static final int ERROR_OCR_SHARPNESS = 0x00003009;
        public static final int ERROR_OCR_TESSERACT = 0x0000300A;
        public static final int ERROR_OCR_RESULT_FORMAT = 0x0000300B;
    }

    public static class Props {

        /**
         * ReactProp binds by these exact strings, so they must match the prop names used in
         * JavaScript.
         */
        public static final String INFORMATION_TEXT1 = "informationText1";
        public static final String INFORMATION_TEXT2 = "informationText2";
    }

    public static class Events {

        public static class VoucherCodeCameraOcrRecognized {

            /**
             * Every mounted view of this kind sends the same event name through the global
             * emitter; the voucher and sign-in kinds differ only in the name prefix.
             */
            public static final String EVENT_NAME = "VoucherCode.CameraOcrRecognized";

            /**
             * The recognized and error payloads of both camera kinds use the same key strings.
             */
            public static final String KEY_RESULT_TEXT = "result";
        }

        public static class VoucherCodeCameraOcrError {

            public static final String EVENT_NAME = "VoucherCode.CameraOcrError";

            public static final String KEY_ERROR_CODE = "errorCode";

            public static final String KEY_ERROR_MESSAGE = "errorMessage";
        }

        public static class SignInCodeCameraOcrRecognized {

            public static final String EVENT_NAME = "SignInCode.CameraOcrRecognized";

            public static final String KEY_RESULT_TEXT = "result";
        }

        public static class SignInCodeCameraOcrError {

            public static final String EVENT_NAME = "SignInCode.CameraOcrError";

            public static final String KEY_ERROR_CODE = "errorCode";

            public static final String KEY_ERROR_MESSAGE = "errorMessage";
        }
    }
}
