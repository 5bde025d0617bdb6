/*
 * The static start method creates the task and hands it to the sign-in library as the callback.
 * The library later calls onResult, which builds the result map and passes it to the screen's
 * callback unless cancel has set the flag. The returned task is the only handle for cancel.
 */
package com.alvilia.psxandroid.auth;

import android.app.Activity;
import android.os.Bundle;

import com.alvilia.psxandroid.TokenUpdateCallback;
import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Updates the signed-in account's token through the sign-in library (AuthManager.startOauth with the
 * session's client id and scope) for a screen, which hears onTokenUpdateResult(type, the sign-in's state,
 * {"result": 1 when updated, else the state; "errorCode"}) unless it canceled the task first.
 */
public class TokenUpdateTask implements AuthManager.AuthCallback {

    private final TokenUpdateCallback callback;
    private final int type;
    /**
     * Set only by cancel; once it is true, every later result is dropped.
     */
    private boolean canceled = false;

    private TokenUpdateTask(TokenUpdateCallback callback, int type) {
        this.callback = callback;
        this.type = type;
    }

    public static TokenUpdateTask start(Activity activity, TokenUpdateCallback callback, int type, Bundle params) {
        TokenUpdateTask task = new TokenUpdateTask(callback, type);
        AuthManager.startOauth(SessionManager.getInstance().getClientId(), SessionManager.getInstance().getScope(),
                activity, task);
        return task;
    }

    @Override
    public void onResult(int state, int errorCode) {
        if (!canceled) {
            Map<String, Object> result = new HashMap<String, Object>();
            // State -1 is reported as result 1 and any other state passes through unchanged (state
            // 0 gives 0), while the raw state also goes as the second argument.
            result.put("result", state == -1 ? 1 : state);
            result.put("errorCode", errorCode);
            callback.onTokenUpdateResult(type, state, result);
        }
    }

    public void cancel() {
        canceled = true;
    }
}
