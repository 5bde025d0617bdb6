/*
 * Holds one activity's browser-screen flags and page progress, and picks its content layout. The
 * setters record what the screen reports. In the shown code only loading and displayable are read
 * back, through isLoading and isReady. There is no locking.
 */
package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The in-app browser's loading state: its layout (the header-hiding one while the phone is held
 * sideways), whether a page is loading, whether the loading cover is up, whether the page can be
 * shown, the page's progress and the window's focus.
 */
public class LoadingState {

    /**
     * This activity's configuration decides the layout, and its content view is the one that gets
     * set.
     */
    private final Activity activity;
    private boolean loading = false;
    private boolean waiting = false;
    private boolean displayable = false;
    private boolean windowFocused = false;
    private int progress = 0;

    public LoadingState(Activity activity) {
        this.activity = activity;
    }

    /** Hardware layers draw the page's video; this device's web view has them. */
    public static boolean isHardwareAccelerated() {
        // Always true; no device check is made.
        return true;
    }

    public void setContentLayouts(int layout, int headerHideLayout) {
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // The header-hiding layout is used only on a non-tablet in landscape. A tablet in
        // landscape and any device in portrait get the normal layout. The choice is made from the
        // orientation at the time of the call.
        activity.setContentView(landscape && !DeviceUtil.isTablet(activity) ? headerHideLayout : layout);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void onWindowFocusChanged(boolean focused) {
        windowFocused = focused;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isReady() {
        // Reports the displayable flag only, independent of loading or waiting.
        return displayable;
    }

    public void setDisplayable(boolean displayable) {
        this.displayable = displayable;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
}
