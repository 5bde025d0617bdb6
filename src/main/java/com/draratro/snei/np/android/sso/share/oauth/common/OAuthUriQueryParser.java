/*
 * Reads OAuth response fields from the query string of a redirect URI by asking the Uri on each
 * call, keeping no copy. get and opt treat an empty value like an absent one: get throws
 * OAuthResponseParserException and opt returns the default. Numeric fields are parsed from
 * strings, and a non-numeric value throws a new OAuthResponseParserException that does not carry
 * the parse exception.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

/**
 * Parser for Uri Query (or request parameter)
 */
public class OAuthUriQueryParser implements OAuthResponseParser {

	private final Uri uri;

	public OAuthUriQueryParser(Uri uri) {
		this.uri = uri;
	}

	@Override
	public boolean hasErrorCode() {
		return has("error_code");
	}

	@Override
	public boolean isError() {
		// pdr_error_code counts by presence alone, even when its value is empty or non-numeric.
		return has("error") || hasPdrErrorCode();
	}

	@Override
	public int getErrorCode() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("error_code"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException();
		}
	}

	@Override
	public boolean hasPdrErrorCode() {
		return has("pdr_error_code");
	}

	@Override
	public int getPdrErrorCode() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("pdr_error_code"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException();
		}
	}

	@Override
	public String getError() throws OAuthResponseParserException {
		return get("error");
	}

	@Override
	public String optErrorDescription(String defaultValue) {
		return opt("error_description", defaultValue);
	}

	@Override
	public String getCode() throws OAuthResponseParserException {
		return get("code");
	}

	@Override
	public String getAccessToken() throws OAuthResponseParserException {
		return get("access_token");
	}

	@Override
	public String getTokenType() throws OAuthResponseParserException {
		return get("token_type");
	}

	@Override
	public int getExpiresIn() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("expires_in"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException();
		}
	}

	@Override
	public String getScope() throws OAuthResponseParserException {
		return get("scope");
	}

	@Override
	public String optIdToken(String defaultValue) {
		return opt("id_token", defaultValue);
	}

	@Override
	public String optRefreshToken(String defaultValue) {
		return opt("refresh_token", defaultValue);
	}

	public boolean has(String key) {
		// Keys with an empty value, such as "code=", are listed too, so this can be true where get
		// still throws.
		return uri.getQueryParameterNames().contains(key);
	}

	public String get(String key) throws OAuthResponseParserException {
		if (has(key)) {
			String value = uri.getQueryParameter(key);
			// An empty value, as in "?code=", fails the same way as a missing key, unlike the
			// fragment parser, which returns it.
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		throw new OAuthResponseParserException();
	}

	/**
	 * Uses the same presence and emptiness checks as get, but ends in defaultValue instead of an
	 * exception.
	 */
	public String opt(String key, String defaultValue) {
		if (has(key)) {
			String value = uri.getQueryParameter(key);
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return defaultValue;
	}

}
