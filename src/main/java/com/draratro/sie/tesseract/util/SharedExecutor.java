/*
 * Process-wide lazily created singleton holding one single-thread executor, so tasks submitted
 * through it run one at a time in submission order.
 */
package com.draratro.sie.tesseract.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutor {
    private static SharedExecutor sInstance;
    private final ExecutorService mSingleExecutor;

    private SharedExecutor() {
        mSingleExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * The synchronized method keeps two threads from each creating an instance.
     */
    public static synchronized SharedExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new SharedExecutor();
        }
        return sInstance;
    }

    public ExecutorService getSingleExecutor() {
        return mSingleExecutor;
    }
}
