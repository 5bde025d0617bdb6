/*
 * Splits a JSON Web Token into header and payload JSON objects plus the raw third segment, and
 * exposes only the payload.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON WEB TOKEN */
public class JWTObject {

	private JSONObject header;
	private JSONObject payload;
	@SuppressWarnings("unused")
	private String signature;

	public JSONObject getPayload() {
		return payload;
	}

	/**
	 * Returns null if the token is empty, malformed or not valid JSON.
	 */
	public static JWTObject parse(String token) {
		try {
			if (!TextUtils.isEmpty(token)) {
				// split drops trailing empty strings, so "a.b." gives two parts and is rejected,
				// as is any token with more or fewer than three segments.
				String[] parts = token.split("\\.");
				if (parts != null && parts.length == 3) {
					JWTObject object = new JWTObject();
					// Segments are URL-safe Base64; invalid Base64 throws IllegalArgumentException
					// and text that is not a JSON object throws JSONException, and both end in a
					// null return.
					object.header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), Charset.defaultCharset()));
					object.payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), Charset.defaultCharset()));
					object.signature = parts[2];
					return object;
				}
			}
		} catch (JSONException | IllegalArgumentException e) {}
		return null;
	}

}
