/*
 * Calls native timerCallback on each timer run until stopTask sets the cancelled flag; after that,
 * runs do nothing, since stopTask does not remove the task from its timer.
 */
package com.draratro.sie.np.android.session.client;

import androidx.annotation.Keep;

import java.util.TimerTask;

public class PushTimerTask extends TimerTask {
    private boolean cancelled = false;

    @Keep
    private void stopTask() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (!cancelled) timerCallback();
    }

    @Keep
    private native void timerCallback();
}
