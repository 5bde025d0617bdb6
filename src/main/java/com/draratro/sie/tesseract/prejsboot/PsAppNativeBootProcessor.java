package com.draratro.sie.tesseract.prejsboot;

import android.content.Context;
import android.os.Bundle;

import com.draratro.sie.tesseract.nativefetch.BaseNativeFetchImpl;
import com.draratro.sie.tesseract.nativefetch.FetchVshLoginTask;
import com.draratro.sie.tesseract.nativefetch.NativeFetchUtil;
import com.draratro.sie.tesseract.persistent.NativeFetchCacheInfo;
import com.draratro.sie.react.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The executor for PreBoot related tasks (include metadata fetching, cached authenticating and others)
 */
public class PsAppNativeBootProcessor {

    private static final String TAG = "PsAppNativeBootProcessor";

    private boolean mStarted = false;
    private ExecutorService mExecutorService;

    /**
     * Created lazily under the class lock in getInstance().
     */
    private static PsAppNativeBootProcessor sInstance;

    private PsAppNativeBootProcessor() {
        // A cached pool gives each task its own thread, so FetchVshLoginTask can wait on the
        // sign-in future without blocking the other tasks.
        mExecutorService = Executors.newCachedThreadPool();
    }

    public static synchronized PsAppNativeBootProcessor getInstance() {
        if (sInstance == null) {
            sInstance = new PsAppNativeBootProcessor();
        }
        return sInstance;
    }

    /**
     * Set the base timeout of every native-fetch related task.
     */
    private void configureTimeout() {
        final int DEFAULT_TIMEOUT = 30000;
        // Set before any task is submitted, so every task starts with this value.
        BaseNativeFetchImpl.setBaseTimeout(DEFAULT_TIMEOUT);
    }

    /**
     * Start all pending "preboot" tasks in background.
     * Make sure to read {@link #reset()} method documentation and implement the reset logic in
     * your PS App if needed
     *
     * @param context The context
     */
    public void start(Context context) {
        synchronized (this) {
            LogUtils.d(TAG, "[PREBOOT] start pre-boot process");
            // start() may run only once per reset(); a second call throws.
            if (mStarted) {
                throw new IllegalStateException(
                        "Restarting pre-boot processor without reset() is not allowed.");
            }

            boolean needCreateThreadPool = false;
            // After reset() the old pool is shut down and would reject new tasks, so it is
            // replaced. A terminated pool is also shut down, which is why this is checked first.
            if (mExecutorService.isTerminated()) {
                LogUtils.d(TAG, "[PREBOOT][SHUTDOWN] terminated");
                needCreateThreadPool = true;
            } else if (mExecutorService.isShutdown()) {
                LogUtils.d(TAG, "[PREBOOT][SHUTDOWN] still shutdown");
                // Interrupts workers still left in the old pool before it is replaced.
                mExecutorService.shutdownNow(); // force shutdown
                // since prev shutdown() is not guaranteed to finish immediately, we could
                // explicitly create a new thread pool below
                needCreateThreadPool = true;
            }

            if (needCreateThreadPool) {
                LogUtils.d(TAG, "[PREBOOT][SHUTDOWN] new threadpool");
                mExecutorService = Executors.newCachedThreadPool();
            }
            // all "preboot" tasks use the same envType
            String envType = NativeFetchUtil.getNpEnv(context, true);

            configureTimeout();

            // top config task
            String url = null;
            try {
                url = PrefetchTopJsonTask.getTopJsonUrl(context, envType);
            } catch (Exception e) {
                // A failure here aborts start() before any task is submitted, and mStarted stays
                // false.
                throw new RuntimeException(e);
            }

            PrefetchTopJsonTask task = new PrefetchTopJsonTask(context, url, envType);
            Future<Bundle> future = mExecutorService.submit(task);
            // Cached under the URL itself, not under a fixed key.
            NativeFetchCacheInfo.INSTANCE.putCache(url, future);

            // pre-sign-in task
            PreBootBackgroundSignInTask backgroundSignInTask = new PreBootBackgroundSignInTask(
                    context, envType);
            future = mExecutorService.submit(backgroundSignInTask);
            NativeFetchCacheInfo.INSTANCE.putCache("KEY_PRE_BOOT_BACKGROUND_SIGNIN_CACHE", future);

            // This task holds its own reference to the sign-in future, so it can still read the
            // result after a consumer has removed that future from the cache.
            FetchVshLoginTask vshLoginTask = new FetchVshLoginTask(future, envType);
            future = mExecutorService.submit(vshLoginTask);
            NativeFetchCacheInfo.INSTANCE.putCache("KEY_PRE_BOOT_VSH_LOGIN_CACHE", future);

            // setting flag
            mStarted = true;
        }
    }

    /**
     * Reset this processor and clear all cached worker-thread results
     * (but not persistent storages).
     * <p>
     * After this method is invoked, PS App MUST make sure to call start() only after
     * this one is FULLY reset (all threads are dead and all cached data are cleared).
     */
    public synchronized void reset() {
        if (!mStarted) {
            return;
        }

        // The cache is cleared first, so lookups return null even while tasks are still running.
        // shutdown() lets running tasks finish without interrupting them.
        NativeFetchCacheInfo.INSTANCE.reset();

        LogUtils.d(TAG, "[PREBOOT][SHUTDOWN] starting shutdown");
        mExecutorService.shutdown();

        mStarted = false;
    }
}
