/*
 * A plain holder with defaults of unit 0, an empty url and not a launch; its fields are set
 * directly.
 */
package com.alvilia.psxandroid.activity;

/** What the sub web view screen is asked to show: the unit (0-based), its url and whether it starts afresh. */
class SubWebInfo {
    int unitIndex = 0;
    String url = "";
    boolean isLaunch = false;

    SubWebInfo(SubWebviewActivity activity) {
    }
}
