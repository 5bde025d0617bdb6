/*
 * Stores one JSON object as a string under "rhqUrl" in its own private preferences file and hands
 * it back parsed; clear wipes the file. Every write uses commit, so it has finished before the
 * method returns.
 */
package com.alvilia.psxandroid;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** The web content's own settings from the top JSON (its "rhqUrl" object), kept until the next top JSON. */
public final class WebContentStore {

    private WebContentStore() {
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("perfer_com.alvilia.psxandroid.webcontent", Context.MODE_PRIVATE);
    }

    /** Keeps the object (nothing for null). */
    public static void save(Context context, JSONObject json) {
        if (json != null) {
            prefs(context).edit().putString("rhqUrl", json.toString()).commit();
        }
    }

    public static void clear(Context context) {
        // Removes every key of this file, not only "rhqUrl".
        prefs(context).edit().clear().commit();
    }

    /** The kept object, or null. */
    public static JSONObject loadWebContent(Context context) {
        String json = prefs(context).getString("rhqUrl", null);
        try {
            // A stored string that no longer parses yields null, the same as nothing stored.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
