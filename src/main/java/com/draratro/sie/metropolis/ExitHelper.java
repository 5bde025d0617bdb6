/*
 * Kills the current process by its own process id.
 */
package com.draratro.sie.metropolis;

import android.os.Process;

/**
 * Ends the app's process, after ExitApp has finished the screen.
 */
public class ExitHelper {
    public void exit() {
        Process.killProcess(Process.myPid());
    }
}
