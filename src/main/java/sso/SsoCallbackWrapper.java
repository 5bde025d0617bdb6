/*
 * Delivers an authentication result to a ResultCallback, on the given handler's thread when one is
 * set and otherwise directly on the calling thread; with no callback the result is dropped.
 */
package sso;

import android.os.Bundle;
import android.os.Handler;

import auth.ui.Authenticator;
import auth.ui.ResultCallback;

public class SsoCallbackWrapper {
	private final ResultCallback callback;
    private final Handler handler;

    public SsoCallbackWrapper(ResultCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    private void deliverResult(final Authenticator.ResultType result, final Bundle data) {
        callback.onResult(result, data);
    }

	public void postResult(final Authenticator.ResultType result, final Bundle data) {

        if (null == callback) {
    		return;
    	}

	    if (null != handler) {
	    	// Result and data are captured by the Runnable, so delivery happens later, after
	    	// postResult returns.
	    	handler.post(new Runnable() {
	    		@Override
	    		public void run() {
	                deliverResult(result, data);
	    		}
	    	});
	    }
	    else {
	        callback.onResult(result, data);
	    }
	}
}
