/*
 * Creates threads from the default factory, all carrying the one name given at construction, and
 * wraps each task in ThreadRunnable before the thread receives it.
 */
package app.threading;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String threadName;

    public NamedThreadFactory(String name) {
        // A null name fails here with NullPointerException rather than later, on each newThread
        // call.
        Preconditions.checkNotNull(name, "Name must not be null");
        this.threadName = name;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread newThread = this.defaultFactory.newThread(new ThreadRunnable(runnable, 0));
        newThread.setName(this.threadName);
        return newThread;
    }
}
