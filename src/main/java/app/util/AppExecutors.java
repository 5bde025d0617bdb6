/*
 * Builds its executor when the class loads and never shuts it down. The one thread is a daemon, so
 * it does not hold up the runtime's exit, and every job runs under the name "app-background".
 */
package app.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide background executor: one thread, so background jobs run in the order given.
 */
public class AppExecutors {
    private static final AppExecutors INSTANCE = new AppExecutors();

    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-background");
        thread.setDaemon(true);
        return thread;
    });

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    public Executor background() {
        return background;
    }
}
