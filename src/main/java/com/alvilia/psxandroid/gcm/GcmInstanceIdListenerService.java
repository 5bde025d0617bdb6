/*
 * When the Firebase instance token refreshes, starts GcmRegistrationService with the action
 * ACTION_UPDATER so that service can handle the new registration token.
 */
package com.alvilia.psxandroid.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.alvilia.psxandroid.util.Logger;

public class GcmInstanceIdListenerService extends FirebaseInstanceIdService {
    private static final String logTag = GcmInstanceIdListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Logger.info(logTag, "onTokenRefresh");

        Intent intent = new Intent(this, GcmRegistrationService.class);
        // The action string is how GcmRegistrationService tells this update request apart from its
        // other start requests.
        intent.setAction("ACTION_UPDATER");
        startService(intent);
    }
}
