/*
 * Sets the priority of whichever thread runs it, then runs the task; the priority stays on that
 * thread after the task ends.
 */
package app.threading;

import android.os.Process;

/**
 * Runs a task at the given thread priority (NamedThreadFactory's threads run theirs at 0).
 */
class ThreadRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    ThreadRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
