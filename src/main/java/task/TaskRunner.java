/*
 * Tasks go onto one worker thread in submission order. Before each task starts, the worker waits
 * on this runner's monitor while paused is set. setPaused wakes it, and the task then runs against
 * the shared AccountSession.
 */
package task;

import session.AccountSession;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs a delegate's tasks one at a time, in order; paused, the next waits until resumed. */
public class TaskRunner {
    private final AccountSession stateMachine;
    /**
     * One daemon thread: tasks never overlap, and this thread does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sso-tasks");
        t.setDaemon(true);
        return t;
    });
    /**
     * Guarded by this runner's monitor, since both setPaused and awaitResumed are synchronized.
     */
    private boolean paused;

    public TaskRunner(AccountSession stateMachine) {
        this.stateMachine = stateMachine;
    }

    public synchronized void setPaused(boolean pause) {
        paused = pause;
        // Wakes a worker blocked in awaitResumed so it can check the flag again.
        notifyAll();
    }

    /**
     * Runs on the worker before each task, so a task already running finishes, and pausing only
     * holds back the next one.
     */
    private synchronized void awaitResumed() throws InterruptedException {
        while (paused) {
            wait();
        }
    }

    public <V> TaskFuture<V> submit(final Task<V> task) {
        TaskFuture<V> future = new TaskFuture<V>(new Callable<V>() {
            @Override
            public V call() throws Exception {
                awaitResumed();
                return task.run(stateMachine);
            }
        }) {
            @Override
            protected void done() {
                // Runs once the future completes, whether by result, exception or cancel.
                task.onDone(this);
            }
        };
        // Queued behind every task submitted earlier.
        executor.execute(future);
        return future;
    }
}
