/*
 * Static helpers for the camera OCR views. They check the shape of recognized text, turn a pixel
 * buffer by 180 degrees in place, and map engine error enums to the integer codes passed to the
 * error listener.
 */
package com.draratro.sie.react.ocr.internal.ocr;

import com.ralverio.voucherocr.VoucherOcr;

public class OcrUtils {

    /**
     * Accepts only 14-character strings with '-' at indexes 4 and 9, such as "ABCD-EFGH-IJKL". The
     * other twelve characters are not inspected, and a null argument throws on length().
     */
    public static boolean checkRecognizedTest(String ocrResult){

            if(ocrResult.length() != 14){
                return false;
            }

            if(ocrResult.charAt(4) != '-'){
                return false;
            }
            if(ocrResult.charAt(9) != '-'){
                return false;
            }

            return true;
    }

    /**
     * Reversing the array rotates a row-major image by 180 degrees. For length 5, h is 2, so
     * indexes 0↔4 and 1↔3 swap and 2 stays in place.
     */
    public static void rotatePixels180(int[] pixels) {
        int j = pixels.length - 1;
        int h = pixels.length / 2;
        for (int i = 0; i < h; i++ ) {
            int tmp = pixels[i];
            pixels[i] = pixels[j];
            pixels[j] = tmp;
            j--;
        }
    }

    /**
     * ERROR_UNKNOWN and any unlisted value share 12289. Switching on a null enum throws
     * NullPointerException.
     */
    public static int getOcrErrorCode(VoucherOcr.Error error) {
        final int defaultError = 12289;

        switch (error) {
            case ERROR_NONE:                 return 0;
            case ERROR_UNKNOWN:              return defaultError;
            case ERROR_FATAL_ARGUMENTS:      return 12290;
            case ERROR_FATAL_MEMORY:         return 12291;
            case ERROR_SMALL_WIDTH_OR_HEIGHT:return 12292;
            case ERROR_BIG_WIDTH_OR_HEIGHT:  return 12293;
            case ERROR_FOUND_BOUNDS:         return 12294;
            case ERROR_SMALL_CHARACTERS:     return 12295;
            case ERROR_OUT_OF_BOUNDS:        return 12296;
            case ERROR_SHARPNESS:            return 12297;
            case ERROR_TESSERACT:            return 12298;
            case ERROR_RESULT_FORMAT:        return 12299;
            default:                         return defaultError;
        }
    }

}
