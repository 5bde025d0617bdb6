/*
 * Wraps an Android Uri.Builder seeded from a base URI and appends OAuth query parameters, keeping
 * any query the base already has. Each method returns this so calls chain until build produces the
 * Uri.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;

import java.util.Map;

/**
 * Build Uri for OAuth requests
 */
public class OAuthUriBuilder {

	private final Uri.Builder builder;

	public OAuthUriBuilder(Uri baseUri) {
		this.builder = baseUri.buildUpon();
	}

	public OAuthUriBuilder appendQueryParameters(Map<String, String> parameters) {
		// A null map adds nothing; entries follow the map's iteration order.
		if (parameters != null) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				this.appendQueryParameter(parameter.getKey(), parameter.getValue());
			}
		}
		return this;
	}

	public OAuthUriBuilder appendQueryParameter(String key, String value) {
		// Uri.Builder encodes key and value itself, so callers pass them unencoded.
		this.builder.appendQueryParameter(key, value);
		return this;
	}

	public OAuthUriBuilder appendRedirectUri(String redirectUri) {
		return this.appendQueryParameter("redirect_uri", redirectUri);
	}

	public OAuthUriBuilder appendClientId(String clientId) {
		return this.appendQueryParameter("client_id", clientId);
	}

	public OAuthUriBuilder appendScope(String scope) {
		return this.appendQueryParameter("scope", scope);
	}

	public OAuthUriBuilder appendResponseType(String responseType) {
		return this.appendQueryParameter("response_type", responseType);
	}

	public OAuthUriBuilder appendState(String state) {
		return this.appendQueryParameter("state", state);
	}

	public Uri build() {
		return this.builder.build();
	}
}
