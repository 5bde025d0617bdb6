/*
 * Runs submitted tasks on the thread of a given Looper by posting each one to a Handler bound to
 * it; execute returns without waiting for the task.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;


import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
