package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public final class BrowserResponseReceiver extends ResultReceiver {

    private final Object lock;

    /**
     * Stays null until a result arrives, so null means no result yet.
     */
    private Integer resultCode = null;

    private Bundle resultData = null;

    /**
     * Constructor.
     * 
     * @param handler
     *            Handle to post the result.
     * @param lock
     *            Object with lock state.
     */
    public BrowserResponseReceiver(Handler handler, Object lock) {
        super(handler);
        this.lock = lock;
    }

    /**
     * Get result code.
     * 
     * @return Result code.
     */
    public Integer getResultCode() {
        return resultCode;
    }

    /**
     * Get result data.
     * 
     * @return Result data.
     */
    public Bundle getResultData() {
        return resultData;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        this.resultCode = resultCode;
        this.resultData = resultData;

        // The fields are set before this block, so a thread waiting on the same lock sees them
        // once it wakes and reacquires the lock.
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
