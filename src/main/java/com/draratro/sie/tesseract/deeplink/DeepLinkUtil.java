package com.draratro.sie.tesseract.deeplink;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeepLinkUtil {

	private static JSONObject convertBundleToJson(Bundle bundle) {

		JSONObject json = new JSONObject();
		// A single try wraps the whole loop, so a value JSONObject rejects ends the conversion and
		// keeps only the keys added before it.
		try {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);

				if (value instanceof Bundle) {
					value = convertBundleToJson((Bundle)value);
				}
				json.put(key, value);
			}
		} catch (JSONException e) {
			// empty
		}

		return json;
	}

	public static Uri buildLaunchVariousViewUri(String scheme, String authority,
			Bundle bundle) {

		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority);

        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            // The try is per key, so a rejected value drops only that entry.
            try {
            	if (key.equals("param")) {
            		// Expects the param entry to hold a Bundle.
            		json.put(key, convertBundleToJson((Bundle)bundle.get(key)));
            	} else {
            		json.put(key, bundle.get(key));
            	}
            } catch (JSONException e) {
                // empty
            }
        }
        builder.appendQueryParameter("json", json.toString());

		return builder.build();
	}
}
