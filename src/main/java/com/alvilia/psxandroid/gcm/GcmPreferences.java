/*
 * Static helpers around one private SharedPreferences file holding the push registration id and
 * the online id it was made for. They also start GcmNotificationService to show or dismiss
 * notifications, and send form-encoded POSTs to the push server. Every write uses commit, so
 * values are on disk when a setter returns. getOnlineId reads the stored id while
 * getCurrentOnlineId asks the user provider, so the two can differ after the signed-in user
 * changes.
 */
package com.alvilia.psxandroid.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvilia.psxandroid.provider.ProviderHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The push registration kept on the device: its registration id and the online id it was made for. */
public final class GcmPreferences {

    /**
     * No instances are made; every member is static.
     */
    private GcmPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("perfer_com.alvilia.psxandroid.gcm", Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        // Returns an empty string when no id is stored.
        return getPreferences(context).getString("registration_id", "");
    }

    /** The online id of the user signed in now. */
    public static String getCurrentOnlineId(Context context) {
        // Queries the content provider on every call, with nothing cached, and gives "" when
        // nobody is signed in.
        return new ProviderHelper(context.getContentResolver()).getOnlineId();
    }

    public static void clear(Context context) {
        // Clears the whole file: the registration id, the online id and any other entries.
        getPreferences(context).edit().clear().commit();
    }

    /** The online id the push registration was made for. */
    public static String getOnlineId(Context context) {
        return getPreferences(context).getString("online_id", "");
    }

    /** Shows the push's notification (GcmNotificationService). */
    public static void handleGcmInformation(Context context, GcmInformation information) {
        // The information travels as an intent extra, so GcmInformation has to be storable in one.
        context.startService(new Intent(context, GcmNotificationService.class).setAction("ACTION_SHOW")
                .putExtra("KEY_GCM_INFORMATION", information));
    }

    /** Removes the notification of that id (and its group) shown under that tag. */
    public static void removeNotification(Context context, String tag, int notificationId) {
        context.startService(new Intent(context, GcmNotificationService.class).setAction("ACTION_DISMISS")
                .putExtra("KEY_GCM_TAG", tag).putExtra("KEY_GCM_NOTIFICATION_ID", notificationId));
    }

    /** Removes the notification of that push (none for null). */
    public static void removeNotification(Context context, GcmInformation information) {
        if (information != null) {
            // Reuses the push's notificationId and passes no tag.
            removeNotification(context, null, information.notificationId);
        }
    }

    public static void setRegistrationId(Context context, String registrationId) {
        getPreferences(context).edit().putString("registration_id", registrationId).commit();
    }

    public static void setOnlineId(Context context, String onlineId) {
        getPreferences(context).edit().putString("online_id", onlineId).commit();
    }

    /** The device's push token (its registration id), "" before one is registered. */
    public static String getDeviceToken(Context context) {
        return getRegistrationId(context);
    }

    /** Drops the push registration made in that environment (the registration id and its online id). */
    public static void removeRegistration(String environment, Context context) {
        // Both keys are removed in one commit, and other entries in the file are left alone.
        getPreferences(context).edit().remove("registration_id").remove("online_id").commit();
    }

    /**
     * The push server's address: the setting PUSH_SERVER_URL (default SharedPreferences), null
     * while it is not set.
     */
    public static String getBaseUrl(String deviceId, String sessionToken, Context context) throws IOException {
        // A missing setting and an empty one both give null.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("PUSH_SERVER_URL", "");
        return url.isEmpty() ? null : url;
    }

    public static boolean registerPushServer(String serverUrl, String registrationId, String onlineId, String sessionToken,
                                             String appVersion, String osVersion, String hashKey) throws IOException {
        // The target URL is serverUrl plus "/register", and the fields go as name/value pairs in
        // this order.
        return post(serverUrl + "/register", sessionToken, "registrationId", registrationId, "onlineId", onlineId,
                "appVersion", appVersion, "osVersion", osVersion, "hashKey", hashKey);
    }

    public static boolean unregisterPushServer(String serverUrl, String registrationId, String onlineId, String sessionToken) throws IOException {
        return post(serverUrl + "/unregister", sessionToken, "registrationId", registrationId, "onlineId", onlineId);
    }

    public static boolean updatePushServer(String serverUrl, String onlineId, String sessionToken) throws IOException {
        return post(serverUrl + "/update", sessionToken, "onlineId", onlineId);
    }

    /** POSTs the form with the user's session token; true for an HTTP 2xx answer. */
    private static boolean post(String url, String sessionToken, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // Builds name=value pairs joined by "&". Values are URL-encoded and a null value is sent
        // empty, while names are not encoded, so ("onlineId", "a b") gives onlineId=a+b.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
            // The body has to be written and closed before getResponseCode, which sends the
            // request and reads the answer.
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Any 2xx status, such as 204, gives true, and a 3xx or 4xx status gives false.
            // Connection and write failures throw IOException instead.
            return status >= 200 && status < 300;
        } finally {
            // disconnect runs on every path, including when writing the body throws.
            connection.disconnect();
        }
    }
}
