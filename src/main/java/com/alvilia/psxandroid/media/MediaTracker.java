/*
 * create builds the tracker and starts the sign-in at once. The library's answer is posted through
 * the main-looper handler, where tell builds the event map from the result and the request Bundle
 * and hands it to the listener. After release the listener is null and a late answer is dropped.
 */
package com.alvilia.psxandroid.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alvilia.psxandroid.ActivityListener;
import com.alvilia.psxandroid.util.Logger;
import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One sign-in to the network through the sign-in library (AuthManager.startOauth), told
 * to the listener as event {@code id} with its values: result (1 signed in, 3 canceled, 14 the
 * service failed), statusCode, errorCode, serverType and the request's signout/forceAuth, and
 * matchAccount.
 */
public class MediaTracker {

    private static final String TAG = MediaTracker.class.getSimpleName();

    private final Activity activity;
    private final int id;
    private final Bundle args;
    /**
     * Bound to the main looper, so tell and the listener always run on the main thread, whichever
     * thread the library answers on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not final, because release sets it to null and tell checks it before each event.
     */
    private ActivityListener listener;

    private MediaTracker(Activity activity, ActivityListener listener, int id, Bundle args) {
        this.activity = activity;
        this.listener = listener;
        this.id = id;
        this.args = args;
    }

    /** Makes the tracker and starts its sign-in. */
    public static MediaTracker create(Activity activity, ActivityListener listener, int id, Bundle args) {
        MediaTracker tracker = new MediaTracker(activity, listener, id, args);
        tracker.start();
        return tracker;
    }

    /**
     * start is public and can be called again after create; each call starts another sign-in whose
     * result is told under the same id.
     */
    public void start() {
        Logger.debug(TAG, "start: " + args);
        AuthManager.startOauth(SessionManager.getInstance().getClientId(), SessionManager.getInstance().getScope(),
                activity, new AuthManager.AuthCallback() {
                    @Override
                    public void onResult(final int state, final int errorCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tell(state, errorCode);
                            }
                        });
                    }
                });
    }

    /** No event is told after this. */
    public void release() {
        listener = null;
    }

    private void tell(int state, int errorCode) {
        if (listener == null) {
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        // State -1 becomes 1 and state 0 becomes 3; every other state becomes 14, so state 5 gives
        // 14.
        data.put("result", state == -1 ? 1 : state == 0 ? 3 : 14);
        data.put("statusCode", 0);
        data.put("errorCode", errorCode);
        // Bundle getters give null or false for missing keys, so a request without npName sends a
        // null serverType, and one without signout sends matchAccount true.
        data.put("serverType", args.getString("npName"));
        data.put("signout", args.getBoolean("signout"));
        data.put("forceAuth", args.getBoolean("forceAuth"));
        data.put("matchAccount", !args.getBoolean("signout"));
        // The second argument passed to the listener is always 0.
        listener.onSignInEvent(id, 0, data);
    }
}
