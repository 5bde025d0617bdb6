/*
 * Callback for a back press, taking no arguments and returning nothing.
 */
package com.draratro.sie.tesseract;

public interface OnBackEventListener {
    void onBackPressed();
}
