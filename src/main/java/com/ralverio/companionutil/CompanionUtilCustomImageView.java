/*
 * Image view that loads its android:src drawable through CompanionUtilDrawableLoader when attached
 * and on configuration changes, then drops it when detached. On devices found to be low on memory
 * it runs the garbage collector after each change.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompanionUtilCustomImageView extends ImageView {
    private static final String TAG = CompanionUtilCustomImageView.class.getSimpleName();

    /**
     * null means the check has not run yet; the first constructed view decides it once for the
     * whole process.
     */
    private static Boolean lowMemory;

    private int srcResId = 0;

    public CompanionUtilCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 0 when the XML gives no src, which turns off all loading in canLoadImage.
        srcResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        detectLowMemory(context);
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.debug(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();

        if (isInEditMode() || !canLoadImage()) {
            return;
        }

        Drawable drawable = CompanionUtilDrawableLoader.INSTANCE.loadDrawable(srcResId);
        if (drawable != null) {
            setImageDrawable(drawable);
            collectGarbageIfLowMemory();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (isInEditMode() || !canLoadImage()) {
            super.onConfigurationChanged(newConfig);
            return;
        }

        Drawable drawable = CompanionUtilDrawableLoader.INSTANCE.loadDrawable(srcResId);
        if (drawable != null) {
            setImageDrawable(drawable);
            collectGarbageIfLowMemory();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the drawable on detach so a detached view holds no image.
        setImageDrawable(null);
        collectGarbageIfLowMemory();
    }

    private void detectLowMemory(Context context) {
        if (lowMemory == null) {
            lowMemory = false;

            // Only SDK 18 and below are checked. A memory class of 64 MB or less marks the device
            // as low memory, so 64 gives true and 96 gives false.
            if (Build.VERSION.SDK_INT <= 18) {
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                    int largeHeap = info.applicationInfo.flags & ApplicationInfo.FLAG_LARGE_HEAP;
                    int memClass = (largeHeap != 0) ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();

                    if (memClass <= 64) {
                        lowMemory = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.error(TAG, e.getClass() + ":" + e.getMessage());
                }
            }
        }
    }

    private boolean canLoadImage() {
        return (srcResId != 0) && CompanionUtilDrawableLoader.INSTANCE.isInitialized();
    }

    private void collectGarbageIfLowMemory() {
        if (lowMemory) {
            System.gc();
        }
    }
}
