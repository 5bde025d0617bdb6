/*
 * Tracks the default display's rotation. The constructor reads it once, start and stop register
 * and remove this object as a DisplayManager listener, and each change of the default display
 * calls refresh, which tells the listener the old and new rotation. previousRotation and
 * currentRotation are shared by refresh and the getters. start and stop belong in pairs, and
 * refresh can also be called directly.
 */
package com.alvilia.psxandroid;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/** Follows the default display's rotation while started and tells the listener of each change. */
public class OrientationHelper implements DisplayManager.DisplayListener {

    private final DisplayManager displayManager;
    private final OrientationListener listener;
    private int previousRotation;
    private int currentRotation;

    public OrientationHelper(Context context, OrientationListener listener) {
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        this.listener = listener;
        // currentRotation is 0 before this call, so a display that starts at another rotation
        // makes the listener hear once, during construction, with 0 as the previous value. The
        // next line then makes both fields equal.
        refresh();
        previousRotation = currentRotation;
    }

    public void start() {
        // A null handler makes DisplayManager call back on the looper of the thread that called
        // start.
        displayManager.registerDisplayListener(this, null);
    }

    public void stop() {
        displayManager.unregisterDisplayListener(this);
    }

    /** Reads the rotation again (after a configuration change) and tells the listener if it changed. */
    public void refresh() {
        int rotation = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation();
        // With no listener, or no change, nothing is reported, but currentRotation still follows
        // the display while previousRotation stays as it was. For example, going from 0 to 1
        // reports (0, 1), and a later event still at 1 reports nothing.
        if (listener != null && rotation != currentRotation) {
            previousRotation = currentRotation;
            currentRotation = rotation;
            listener.onRotationChanged(previousRotation, currentRotation);
        }
        currentRotation = rotation;
    }

    public int getPreviousRotation() {
        return previousRotation;
    }

    public int getCurrentRotation() {
        return currentRotation;
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Changes to any other display are ignored.
        if (displayId == Display.DEFAULT_DISPLAY) {
            refresh();
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
