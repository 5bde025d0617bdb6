/*
 * Routes native library loads through a delegate that can be installed once per process. install,
 * isInstalled and loadLibraryWithFlags all read or write the static delegate under the class lock,
 * and a load before any install throws IllegalStateException.
 */
package app.nativeloader;

import com.facebook.soloader.nativeloader.NativeLoaderDelegate;

/**
 * Process-wide holder for the one NativeLoaderDelegate that every library load goes through.
 */
public class NativeLoader {
    /**
     * Null until install runs and never reset afterwards, so every later install call throws.
     */
    private static NativeLoaderDelegate delegate;

    private NativeLoader() {
    }

    public static void install(NativeLoaderDelegate libraryDelegate) {
        synchronized (NativeLoader.class) {
            if (delegate != null) {
                throw new IllegalStateException("Cannot re-initialize NativeLoader.");
            }
            delegate = libraryDelegate;
        }
    }

    public static void installIfAbsent(NativeLoaderDelegate libraryDelegate) {
        // The check and the install each take the lock separately; if a delegate is already
        // present at check time, nothing happens.
        if (!isInstalled()) {
            install(libraryDelegate);
        }
    }

    public static boolean isInstalled() {
        boolean installed;
        synchronized (NativeLoader.class) {
            installed = delegate != null;
        }
        return installed;
    }

    public static boolean loadLibrary(String libraryName) {
        return loadLibraryWithFlags(libraryName, 0);
    }

    public static boolean loadLibraryWithFlags(String libraryName, int flags) {
        NativeLoaderDelegate libraryDelegate;
        synchronized (NativeLoader.class) {
            libraryDelegate = delegate;
            if (libraryDelegate == null) {
                throw new IllegalStateException("NativeLoader has not been initialized.  To use standard native library loading, call NativeLoader.init(new SystemDelegate()).");
            }
        }
        // The delegate is read under the lock but called outside it, so a slow library load does
        // not hold the class lock.
        return libraryDelegate.loadLibrary(libraryName, flags);
    }
}
