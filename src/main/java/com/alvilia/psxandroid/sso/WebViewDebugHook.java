/*
 * Every message goes to Log.d under the tag given at construction.
 */
package com.alvilia.psxandroid.sso;

import android.util.Log;

/** Debug builds' log of the in-app browser's url routing, under its tag. */
public class WebViewDebugHook {

    private final String tag;

    public WebViewDebugHook(String tag) {
        this.tag = tag;
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
