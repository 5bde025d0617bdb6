/*
 * Reports the free bytes on the device's data partition.
 */
package com.draratro.sie.tesseract.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class SystemUtil {

    public static long getAvailableDeviceStorage() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize;
        long availableBlocks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBytes();
        } else {
            // Both values are cast to long before multiplying, so 4096-byte blocks × 1,000,000
            // blocks gives 4,096,000,000 without overflowing int.
            blockSize = (long) statFs.getBlockSize();
            availableBlocks = (long) statFs.getAvailableBlocks();
            return blockSize * availableBlocks;
        }
    }
}
