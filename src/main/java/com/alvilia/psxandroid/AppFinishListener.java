package com.alvilia.psxandroid;

/** Told when the app restarts (CustomApplication.restart): a screen then closes. */
public interface AppFinishListener {
    void onAppFinishEventNotify();
}
