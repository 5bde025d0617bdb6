/*
 * Holds one push notification's fields and can travel between components as a Parcelable.
 * parseBundle fills it from a raw payload Bundle. Required NID and OID values are validated, and a
 * localized message is built from a string resource and optional JSON format arguments. The sound
 * name and badge are normalized, then every result is copied into the extras Bundle. Each call to
 * parseBundle first resets all fields, so one instance can be reused for successive payloads.
 */
package com.alvilia.psxandroid.gcm;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.Logger;

import java.security.InvalidParameterException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GcmInformation implements Parcelable {

    private static final String logTag = GcmInformation.class.getSimpleName();

    public int notificationId;
    public String onlineId;
    public String message;
    public String sound;
    public String badge;
    public String nParam;
    public String locArgs;
    public Bundle extras;

    /**
     * Defaults used before parsing: empty strings for most text fields, but null for badge,
     * locArgs and extras, which mark "absent".
     */
    private void reset() {
        notificationId = 0;
        onlineId = "";
        message = "";
        sound = "";
        badge = null;
        nParam = "";
        locArgs = null;
        extras = null;
    }

    public GcmInformation() {
        reset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances; it delegates to the private Parcel constructor
     * below.
     */
    public static final Creator<GcmInformation> CREATOR = new Creator<GcmInformation>() {
        @Override
        public GcmInformation createFromParcel(Parcel source) {
            return new GcmInformation(source);
        }

        @Override
        public GcmInformation[] newArray(int size) {
            return new GcmInformation[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one without the other corrupts every later value.
     */
    private GcmInformation(Parcel source) {
        notificationId = source.readInt();
        onlineId = source.readString();
        message = source.readString();
        sound = source.readString();
        badge = source.readString();
        nParam = source.readString();
        locArgs = source.readString();
        extras = source.readBundle(GcmInformation.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(notificationId);
        dest.writeString(onlineId);
        dest.writeString(message);
        dest.writeString(sound);
        dest.writeString(badge);
        dest.writeString(nParam);
        dest.writeString(locArgs);
        dest.writeBundle(extras);
    }

    /**
     * Throws InvalidParameterException when NID is missing or not an integer, or when OID is
     * missing; callers must handle that, since fields are already reset by then.
     */
    public void parseBundle(Context context, Bundle b) {
        reset();

        String temp = b.getString("NID");
        if (temp == null) {
            throw new InvalidParameterException("illegal " + "notificationId" + " format");
        }
        try {
            this.notificationId = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            throw new InvalidParameterException("illegal " + "notificationId"
                    + " format:" + temp);
        }

        this.onlineId = b.getString("OID");
        if (this.onlineId == null) {
            throw new InvalidParameterException("illegal online format");
        }

        this.locArgs = b.getString("loc-args");
        int locKeyResInt = 0;
        // loc-key names a string resource in this package; getIdentifier returns 0 when no such
        // resource exists, which falls back to the generic received-notification text.
        temp = b.getString("loc-key");
        if (temp != null) {
            locKeyResInt = context.getResources().getIdentifier(temp, "string",
                    context.getPackageName());
        }
        if (locKeyResInt != 0) {
            this.message = context.getResources().getString(locKeyResInt);
        } else {
            this.message = context.getResources().getString(R.string.msg_received_new_notification);
        }

        if (this.locArgs != null) {
            String[] args = null;
            try {
                // loc-args arrives as a bare JSON array, so it is wrapped into an object to parse
                // it; for example, ["a","3"] becomes {"loc-args":["a","3"]}. A parse failure is
                // only logged, args stays null and the message is left unformatted.
                JSONObject jobj = new JSONObject("{\"loc-args\":" + this.locArgs + "}");
                JSONArray jarargs = jobj.getJSONArray("loc-args");
                int jarrArgsSize = jarargs.length();
                args = new String[jarrArgsSize];
                for (int index = 0; index < jarrArgsSize; index++) {
                    args[index] = jarargs.getString(index);
                }
            } catch (JSONException e) {
                Logger.e(logTag, "PushNotification loc-args Json error:"
                        + e.getMessage());
            }

            if (args != null) {
                try {
                    // Formats with the resource text as the pattern, using the English locale so
                    // numbers do not follow the device locale. For example, "%1$s sent %2$s" with
                    // ["a","3"] gives "a sent 3". A pattern mismatch is logged and the unformatted
                    // text is kept.
                    this.message = String.format(Locale.ENGLISH, this.message, (Object[]) args);
                } catch (Exception e) {
                    Logger.e(logTag, e.getClass() + ":"
                            + e.getMessage());
                }
            }
        }

        this.sound = b.getString("sound");
        if (this.sound != null) {
            // Strips only the last extension, so "ding.caf" becomes "ding" and "a.b.wav" becomes
            // "a.b"; a name without a dot is kept as is.
            int dotPos = this.sound.lastIndexOf(".");
            if (dotPos != -1) {
                this.sound = this.sound.substring(0, dotPos);
            }
        }

        // Badge is kept only if it parses as an int; "5" stays, while "abc" is logged and turned
        // into null.
        this.badge = b.getString("badge", null);
        if (this.badge != null) {
            try {
                Integer.parseInt(this.badge);
            } catch (NumberFormatException e) {
                Logger.e(logTag, e.getClass() + ":"
                        + e.getMessage());
                this.badge = null;
            }
        }

        this.nParam = b.getString("NPARAM");

        // extras mirrors the parsed result for intents. NOTIFICATION_KIND carries the numeric ID
        // as text, and loc-key holds the final formatted message rather than the raw resource key.
        this.extras = new Bundle();

        this.extras.putString("NOTIFICATION_KIND", Integer.toString(this.notificationId));
        this.extras.putString("OID", this.onlineId);
        this.extras.putString("loc-key", this.message);
        this.extras.putString("sound", this.sound);
        this.extras.putString("badge", this.badge);
        this.extras.putString("loc-args", this.locArgs);
        this.extras.putString("NPARAM", this.nParam);
    }
}
