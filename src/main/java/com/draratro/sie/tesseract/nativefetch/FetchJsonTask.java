/*
 * Runs the inherited JSON fetch synchronously on the caller's thread: call() only delegates to the
 * inherited processRequestAndResponse() and returns its Bundle.
 */
package com.draratro.sie.tesseract.nativefetch;

import android.content.Context;
import android.os.Bundle;

import com.draratro.sie.tesseract.prejsboot.PrefetchTopJsonTask;

public class FetchJsonTask extends PrefetchTopJsonTask {

    public FetchJsonTask(final Context context, final String targetUrl, final String npEnv) {
        super(context, targetUrl, npEnv);
    }

    @Override
    public Bundle call() throws Exception {
        return processRequestAndResponse();
    }

}
