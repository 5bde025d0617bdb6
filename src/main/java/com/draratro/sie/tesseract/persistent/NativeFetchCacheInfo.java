package com.draratro.sie.tesseract.persistent;

import android.os.Bundle;

import com.draratro.sie.react.util.LogUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A singleton class to store futures of metadata-fetching / pre-boot related tasks.
 */
public enum NativeFetchCacheInfo {

    /**
     * The singleton instance of this class
     */
    INSTANCE;

    /**
     * Singleton holding the futures of background boot and fetch tasks. Each hint maps to one
     * future, and a result is handed out at most once.
     */
    private static final String TAG = NativeFetchCacheInfo.class.getSimpleName();

    private ConcurrentHashMap<String, Future<Bundle>> mPendingFutures;

    NativeFetchCacheInfo() {
        mPendingFutures = new ConcurrentHashMap<>();
    }

    /**
     * Add the fetch or loading task (happening in background thread) to cache, with
     * a key of string type to show meaning as a hint. If a task is already cached for
     * the hint, the new task is cancelled.
     *
     * @param hint The meaning of this task result, or the id of worker thread
     * @param task the future of worker thread, put here to pass result to main thread later
     */
    public void putCache(String hint, Future<Bundle> task) {
        // putIfAbsent checks and inserts in one atomic step. If two callers race on the same hint,
        // only the first future is kept; the later one is cancelled, and its result can never be
        // reached.
        Future<Bundle> existing = mPendingFutures.putIfAbsent(hint, task);
        if (existing != null) {
            LogUtils.w(TAG, "[NativeFetch] cancel new future for: " + hint);
            task.cancel( /* mayInterruptIfRunning */true);
        } else {
            LogUtils.d(TAG, "[NativeFetch] add future cache for: " + hint);
        }
    }

    /**
     * Retrieve the cached result or wait for the task to be finished (if currently running),
     * and then remove it from cache, so that it will not be used again later.
     *
     * @param hint the "hint" string of the future's meaning/id
     * @return the task's result, could possibly be NULL if there is no such task or the worker thread was interrupted
     * @throws Exception any exception thrown by the task; or an {@link IllegalArgumentException}
     * if an unsupported type of {@link Throwable} is thrown by the task
     */
    public Bundle getCacheOrPlainException(String hint) throws Exception {
        // The entry is removed before waiting, so a second call for the same hint returns null.
        Future<Bundle> future = mPendingFutures.remove(hint);
        if (future == null) {
            LogUtils.w(TAG, "[NativeFetch] no future for: " + hint);
            return null;
        }

        LogUtils.d(TAG, "[NativeFetch] remove future for: " + hint);
        try {
            // A cancelled future makes get() throw CancellationException, which is not caught
            // here.
            return future.get(); // block and wait for thread finish
        } catch (ExecutionException e) {
            Throwable original = e.getCause();
            // An InterruptedException raised inside the task is reported as a null result, not
            // thrown.
            if (original instanceof InterruptedException) {
                LogUtils.d(TAG, "[NativeFetch] interrupted key: " + hint);
                return null; // just return method is interrupted
            } else if (original instanceof Exception) {
                throw (Exception) original;
            } else {
                throw new IllegalArgumentException("[NativeFetch] Unsupported type of Throwable");
            }
        }
    }

    /**
     * Reset this cache
     */
    public void reset() {
        // This only drops the references. Tasks that are already running are not cancelled.
        mPendingFutures.clear();
    }
}
