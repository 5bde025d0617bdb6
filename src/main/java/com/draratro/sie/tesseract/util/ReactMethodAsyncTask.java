package com.draratro.sie.tesseract.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.react.util.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A class to simplify async task execution as an extension of {@link android.os.AsyncTask}
 *
 */
public class ReactMethodAsyncTask extends AsyncTask<Promise, Void, Void> {
    private static final String TAG = "ReactMethodAsyncTask";
    private static final int DEFAULT_TIME_LIMIT = 1000; // milliseconds

    private ExecutorService mExecutorService;
    private Callable<WritableMap> mCallable;
    /**
     * Shared by every task built with the one-argument constructor. The cached pool adds threads
     * as needed, so such tasks run in parallel.
     */
    private static final ExecutorService DEFAULT_EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    private int mTimeLimit = DEFAULT_TIME_LIMIT;

    /**
     * Create an ReactMethodAsyncTask instance with a {@link Callable} provided.
     * Shall use it when there is only one async operation in the process.
     * @param callable {@link Callable}
     */
    public ReactMethodAsyncTask(Callable<WritableMap> callable) {
        mExecutorService = DEFAULT_EXECUTOR_SERVICE;
        mCallable = callable;
    }

    /**
     * Create an ReactMethodAsyncTask instance with an {@link ExecutorService} and a {@link Callable} provided.
     * Shall use this constructor when multiple serial async operations are conducted.
     * @param executorService {@link ExecutorService}
     * @param callable {@link Callable}
     */
    public ReactMethodAsyncTask(ExecutorService executorService, Callable<WritableMap> callable) {
        mExecutorService = executorService;
        mCallable = callable;
    }

    /**
     * Set time limit for blocking retrieval of the result of the Callable.
     * Use negative time limit to indicate non-blocking retrieval
     * @param millis the time in milliseconds to wait for the result, or use negative value to skip the waiting
     */
    public void setTimeLimit(int millis) {
        mTimeLimit = millis;
    }

    @Override
    protected Void doInBackground(Promise... params) {
        Promise promise = params[0];

        // The callable runs on the executor while this background thread blocks on the future. On
        // a single-thread executor, the time limit also counts time spent queued.
        Future<WritableMap> future = mExecutorService.submit(mCallable);

        try {
            // A negative limit waits without end, and zero times out unless the result is already
            // there.
            WritableMap result = mTimeLimit < 0 ? future.get() : future.get(mTimeLimit, TimeUnit.MILLISECONDS);
            promise.resolve(result);
        } catch (InterruptedException e) {
            rejectWithExceptionDetail(promise, e);
        } catch (TimeoutException e) {
            // The future is not cancelled on timeout, so the callable may still run to completion.
            rejectWithExceptionDetail(promise, e);
        } catch (ExecutionException e) {
            // Unwrapped so that the rejection code names the callable's own exception, such as
            // IOException rather than ExecutionException.
            rejectWithExceptionDetail(promise, e.getCause());
        }

        return null;
    }

    protected void rejectWithExceptionDetail(Promise promise, Throwable t) {
        String code = t.getClass().getSimpleName();
        String msg = getNonEmptyExceptionMessage(t);
        LogUtils.e(TAG, "Async execution failed: Code - " + code);
        LogUtils.e(TAG, "Message ---\n " + msg);
        promise.reject(code, msg);
    }

    /**
     * Falls back to the fully qualified class name when the message is null or empty.
     */
    private String getNonEmptyExceptionMessage(Throwable t) {
        String msg = t.getMessage();
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        return t.getClass().getName();
    }
}
