package callers;

import android.util.SparseArray;

import app.sso3.SsoTask;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The callers' running operations by request id: each registered task runs on the service's
 * worker thread; a task answers its caller only while it is still registered, so a cancel
 * (release) before the answer drops it.
 */
public class CallerTracker<T> {
    private final T service;
    private final SparseArray<SsoTask<T>> tasks = new SparseArray<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();

    public CallerTracker(T service) {
        this.service = service;
    }

    public int register(SsoTask<T> task) {
        int id;
        synchronized (tasks) {
            do {
                id = random.nextInt();
            } while (id == 0 || tasks.get(id) != null);
            tasks.put(id, task);
        }
        final int requestId = id;
        worker.execute(() -> task.run(service, this, requestId));
        return id;
    }

    /** Removes the request; true when it was still registered. */
    public boolean release(int requestId, boolean canceled) {
        synchronized (tasks) {
            boolean known = tasks.get(requestId) != null;
            tasks.remove(requestId);
            return known;
        }
    }
}
