package com.alvilia.psxandroid;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/** A screen's main-thread handler that holds its screen weakly, so pending messages do not keep a finished screen alive. */
public abstract class ActivityHandler extends Handler {
    protected final WeakReference<Activity> activityReference;

    public ActivityHandler(Activity activity) {
        super(Looper.getMainLooper());
        activityReference = new WeakReference<Activity>(activity);
    }
}
