/*
 * One holder serves one waiting task. setResult hands its values to the main thread, and the
 * waiter blocks on the shared lock until notifyAll runs.
 */
package sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The result a sign-in screen hands back to the task waiting on the lock: the result code
 * (RESULT_OK for a response, RESULT_CANCELED for an error, whose bundle carries the reason under
 * "pD3") and the bundle, set on the main thread, after which the waiting thread is woken.
 */
public class ActivityResultHolder {
    private final Handler mainHandler;
    private final Object lock;
    /**
     * These defaults mean a waiter that wakes before any setResult sees a cancel with an empty
     * bundle.
     */
    private Integer resultCode = Activity.RESULT_CANCELED;
    private Bundle resultBundle = new Bundle();

    public ActivityResultHolder(Handler mainHandler, Object lock) {
        this.mainHandler = mainHandler;
        this.lock = lock;
    }

    public void setResult(final int code, final Bundle bundle) {
        // The post returns at once. If the waiting thread is the main thread itself, this Runnable
        // cannot run while it blocks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    resultCode = code;
                    // A null bundle is replaced, so getResultBundle never returns null.
                    resultBundle = bundle != null ? bundle : new Bundle();
                    lock.notifyAll();
                }
            }
        });
    }

    /**
     * Read these after waking from the lock, so the values written inside the synchronized block
     * are seen.
     */
    public Integer getResultCode() {
        return resultCode;
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }
}
