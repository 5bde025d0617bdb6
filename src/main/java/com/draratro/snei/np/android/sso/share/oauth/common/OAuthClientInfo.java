/*
 * Mutable holder for an OAuth client's id, secret, redirect URI and scope, with checks on which
 * fields are filled. isValid demands all four be non-empty, while isValidForAuthorize leaves out
 * the secret, so an authorize request passes without one.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Data structure which includes basic information for OAuth requests.
 */
public class OAuthClientInfo {

	private String clientId = null;
	private String clientSecret = null;
	/** String format instead of Uri. */
	private String redirectUri = null;
	private String scope = null;

	public OAuthClientInfo() {
	}

	public OAuthClientInfo(String clientId, String clientSecret, String redirectUriStr, String scopeStr) {
		setAll(clientId, clientSecret, redirectUriStr, scopeStr);
	}

	/**
	 * Runs the four setters in order; null arguments are stored as they are.
	 */
	public void setAll(String clientId, String clientSecret, String redirectUriStr, String scopeStr) {
		setClientId(clientId);
		setClientSecret(clientSecret);
		setRedirectUri(redirectUriStr);
		setScope(scopeStr);
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRedirectUriString() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public Uri getRedirectUri() {
		// Parses the stored string on each call, so the result follows the latest setRedirectUri.
		return Uri.parse(getRedirectUriString());
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	/**
	 * Null and empty strings both count as missing here.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(clientId)
				&& !TextUtils.isEmpty(scope)
				&& !TextUtils.isEmpty(clientSecret)
				&& !TextUtils.isEmpty(redirectUri);
	}

	public boolean isValidForAuthorize() {
		return !TextUtils.isEmpty(clientId)
				&& !TextUtils.isEmpty(scope)
				&& !TextUtils.isEmpty(redirectUri);
	}

}
