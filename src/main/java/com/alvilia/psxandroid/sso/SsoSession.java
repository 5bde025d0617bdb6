/*
 * Two steps in order: prepare takes the context from ContextHolder and reads the signed-in online
 * id, then checkSession clears the push file when nobody is signed in but a registration id
 * remains. Without prepare, context stays null and checkSession does nothing.
 */
package com.alvilia.psxandroid.sso;

import android.content.Context;

import com.alvilia.psxandroid.gcm.GcmPreferences;
import com.alvilia.psxandroid.provider.ProviderHelper;
import com.alvilia.psxandroid.util.Logger;
import com.ralverio.companionutil.ContextHolder;

/**
 * The sign-in session the app starts with: the signed-in user the provider holds. A push
 * registration left from a user who is no longer signed in is dropped, so no push of theirs shows.
 */
public class SsoSession {

    private static final String TAG = SsoSession.class.getSimpleName();

    private Context context;
    /**
     * Starts empty, so nobody counts as signed in until prepare reads a user.
     */
    private String onlineId = "";

    /** Reads the signed-in user (after CompanionInitializer has given the library the app's context). */
    public void prepare() {
        context = ContextHolder.context;
        if (context != null) {
            onlineId = new ProviderHelper(context.getContentResolver()).getOnlineId();
        }
    }

    public void checkSession() {
        if (context != null && onlineId.isEmpty() && !GcmPreferences.getRegistrationId(context).isEmpty()) {
            Logger.info(TAG, "no signed-in user: push registration dropped");
            // clear removes the stored online id as well, not only the registration id.
            GcmPreferences.clear(context);
        }
    }
}
