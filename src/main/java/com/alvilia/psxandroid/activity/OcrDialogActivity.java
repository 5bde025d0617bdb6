/*
 * Declares OcrActivity under a second class name, adding nothing of its own.
 */
package com.alvilia.psxandroid.activity;

public class OcrDialogActivity extends OcrActivity {
}
