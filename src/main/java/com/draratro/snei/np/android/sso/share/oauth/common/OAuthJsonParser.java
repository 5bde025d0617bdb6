/*
 * Reads OAuth response fields from a JSON object, either given or parsed from a string, behind the
 * OAuthResponseParser interface. Required fields go through get, which wraps a missing key in
 * OAuthResponseParserException, and optional ones through opt, which falls back to a default. An
 * "error" key, or a "pdr_error_code" holding an Integer, marks the response as an error.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Object Parser
 */
public class OAuthJsonParser implements OAuthResponseParser {

	private final JSONObject json;

	public OAuthJsonParser(JSONObject json) {
		this.json = json;
	}

	/**
	 * Malformed JSON surfaces as OAuthResponseParserException, so callers handle one exception
	 * type for both parse and field errors.
	 */
	public OAuthJsonParser(String jsonStr) throws OAuthResponseParserException {
		try {
			this.json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	public boolean has(String key) {
		return this.json.has(key);
	}

	@SuppressWarnings("unchecked")
	public <V> V get(String key) throws OAuthResponseParserException {
		try {
			return (V) this.json.get(key);
		} catch (ClassCastException e) {
			throw new OAuthResponseParserException(e);
		} catch (JSONException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <V> V opt(String key, V defaultValue) {
		try {
			// isNull is true both for an absent key and for an explicit JSON null, so {"id_token":
			// null} also returns defaultValue.
			if (!this.json.isNull(key)) {
				return (V) this.json.opt(key);
			}
		} catch (ClassCastException e) {
		}
		return defaultValue;
	}

	@Override
	public boolean isError() {
		return this.has("error") || hasPdrErrorCode();
	}

	@Override
	public boolean hasErrorCode() {
		if (this.has("error_code")) {
			try {
				Object object = this.get("error_code");
				// Only an Integer counts: a quoted value such as "5", or a number too large for
				// int and parsed as Long, makes this false.
				if (object instanceof Integer) {
					return true;
				}
			} catch (OAuthResponseParserException e) {
				// do nothing
			}
		}
		return false;
	}

	@Override
	public int getErrorCode() throws OAuthResponseParserException {
		return this.<Integer>get("error_code");
	}

	@Override
	public boolean hasPdrErrorCode() {
		if (this.has("pdr_error_code")) {
			try {
				Object object = this.get("pdr_error_code");
				// The same Integer-only rule as hasErrorCode applies, and this result also decides
				// isError.
				if (object instanceof Integer) {
					return true;
				}
			} catch (OAuthResponseParserException e) {
				// do nothing
			}
		}
		return false;
	}

	@Override
	public int getPdrErrorCode() throws OAuthResponseParserException {
		return this.<Integer>get("pdr_error_code");
	}

	@Override
	public String getError() throws OAuthResponseParserException {
		return this.get("error");
	}

	@Override
	public String optErrorDescription(String defaultValue) {
		return this.opt("error_description", defaultValue);
	}

	@Override
	public String getCode() throws OAuthResponseParserException {
		return this.get("code");
	}

	@Override
	public String getAccessToken() throws OAuthResponseParserException {
		return this.get("access_token");
	}

	@Override
	public String getTokenType() throws OAuthResponseParserException {
		return this.get("token_type");
	}

	@Override
	public String getScope() throws OAuthResponseParserException {
		return this.get("scope");
	}

	@Override
	public int getExpiresIn() throws OAuthResponseParserException {
		return this.<Integer>get("expires_in");
	}

	@Override
	public String optIdToken(String defaultValue) {
		return this.opt("id_token", defaultValue);
	}

	@Override
	public String optRefreshToken(String defaultValue) {
		return this.opt("refresh_token", defaultValue);
	}

}
