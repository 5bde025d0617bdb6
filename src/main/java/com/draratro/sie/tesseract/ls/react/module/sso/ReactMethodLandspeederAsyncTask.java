/*
 * Wraps a Callable that produces a WritableMap in ReactMethodAsyncTask and overrides how failures
 * reject the Promise, always passing a reason-code name and a JSON message. A LandspeederErrorInfo
 * is passed through unchanged, and other Exceptions are converted by LandspeederResponseUtils.
 * Throwables that are not Exceptions, such as Errors, are replaced by an IllegalArgumentException,
 * which maps to INTERNAL_UNKNOWN.
 */
package com.draratro.sie.tesseract.ls.react.module.sso;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.tesseract.util.ReactMethodAsyncTask;

import java.util.concurrent.Callable;

public class ReactMethodLandspeederAsyncTask extends ReactMethodAsyncTask {

    public ReactMethodLandspeederAsyncTask(Callable<WritableMap> callable) {
        super(callable);
    }

    @Override
    protected void rejectWithExceptionDetail(Promise promise, Throwable t) {

        // This check comes first so that an already-built code and message reach JavaScript as
        // they are, instead of being rewrapped as INTERNAL_UNKNOWN.
        if(t instanceof LandspeederErrorInfo) {
            final LandspeederErrorInfo errorInfo = (LandspeederErrorInfo) t;
            promise.reject(errorInfo.getCode(), errorInfo.getMessage());
            return;
        }

        final LandspeederErrorInfo errorInfo;
        if( !( t instanceof Exception) ) {
            // Not expecting this.
            errorInfo = LandspeederResponseUtils.createErrorInfo(new IllegalArgumentException("This type of Throwable is not supported"));
        } else {
            final Exception exception = (Exception) t;
            errorInfo = LandspeederResponseUtils.createErrorInfo(exception);
        }

        promise.reject(errorInfo.getCode(), errorInfo.getMessage());
    }
}
