/*
 * Provides no-op helpers: useField discards its argument, nullable returns its argument unchanged,
 * and waitObject waits once on a monitor whose lock the caller must already hold.
 */
package com.draratro.snei.np.android.sso.share.util;

public class FindBugsUtils {

    public static void useField(final Object obj) {
    }

    public static void waitObject(final Object monitor) throws InterruptedException
    {
        int retry = 0;

        while (retry == 0) {
            monitor.wait();
            retry = 1;
        }
    }

    public static <T> T nullable(final T nullable) {
        return nullable;
    }

}
