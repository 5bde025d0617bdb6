/*
 * Reads OAuth response fields from the fragment of a redirect URI, such as
 * "#access_token=x&expires_in=3600", splitting it into key/value pairs in a Bundle once at
 * construction. Required fields come through get, which throws when the key is absent. Numeric
 * fields are parsed from strings, with parse failures wrapped in OAuthResponseParserException. A
 * pdr_error_code counts toward isError by presence alone.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse for uri fragment
 */
public class OAuthUriFragmentParser implements OAuthResponseParser {

	private final Bundle bundle = new Bundle();

	public OAuthUriFragmentParser(Uri uri) {
		// Parsing happens only here; every later read just looks up the Bundle.
		bundle.putAll(parseFragment(uri.getFragment()));
	}

	public boolean has(String key) {
		return bundle.containsKey(key);
	}

	public String get(String key) throws OAuthResponseParserException {
		if (bundle.containsKey(key)) {
			// Only presence is checked, so a fragment with "code=" returns an empty string rather
			// than throwing.
			return bundle.getString(key);
		} else {
			throw new OAuthResponseParserException(key);
		}
	}

	public String opt(String key, String defaultValue) {
		// getString returns defaultValue only when the key is absent; a present empty value is
		// returned as it is.
		return bundle.getString(key, defaultValue);
	}

	@Override
	public boolean isError() {
		return has("error") || hasPdrErrorCode();
	}

	@Override
	public boolean hasErrorCode() {
		return has("error_code");
	}

	@Override
	public int getErrorCode() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("error_code"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException(e);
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
			throw new OAuthResponseParserException(e);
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
	public String getScope() throws OAuthResponseParserException {
		return get("scope");
	}

	@Override
	public int getExpiresIn() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("expires_in"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	@Override
	public String optIdToken(String defaultValue) {
		return opt("id_token", defaultValue);
	}

	@Override
	public String optRefreshToken(String defaultValue) {
		return opt("refresh_token", defaultValue);
	}

	private static Bundle parseFragment(String fragment) {
		Bundle bundle = new Bundle();
		// Each '&'-separated piece must match the pattern. The key is word characters up to the
		// first '=' and the value is the rest, so "a=b=c" stores a as "b=c". Pieces such as "flag"
		// or "x-y=1" are skipped, and a repeated key keeps its last value.
		String[] fragmentValues = fragment.split("&");
		// [1] = key
		// [2] = value
		String regex = "^(\\w+)=(.*)$";
		Pattern fragmentPattern = Pattern.compile(regex);
		for (String fragmentValue : fragmentValues) {
			Matcher matcher = fragmentPattern.matcher(fragmentValue);
			if (matcher.find()) {
				bundle.putString(matcher.group(1), matcher.group(2));
			}
		}
		return bundle;
	}
}
