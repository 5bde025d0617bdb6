package com.draratro.sie.tesseract.platformprivacy;

import android.content.Context;

import com.draratro.sie.tesseract.persistent.PersistentInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class reads the persisted PlatformPrivacy status
 */

public final class PlatformPrivacyUtil {

    /**
     * Get the current status of platform privacy.
     *
     * @param context Your application's context.
     * @return NOT_CONFIRMED
     * SERVICE_DATA_AND_ADDITIONAL_DATA
     * SERVICE_DATA_ONLY
     * If never set yet or unreadable, then return null
     */
    public static String getPlatformPrivacyStatus(final Context context) {
        String status = null;
        // A null file name means the default preferences, where the key is stored with the
        // user-data prefix.
        String fromPersist = PersistentInfo.INSTANCE.getPersistentData(context, null, "PlatformPrivacyInfo");
        if (fromPersist == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(fromPersist);
            // The stored value must be a JSON object such as {"status":"SERVICE_DATA_ONLY"}. A
            // missing field throws JSONException, which also yields null.
            status = json.getString("status");
        } catch (JSONException e) {
            // malformed data: status stays null
        }

        return status;
    }
}
