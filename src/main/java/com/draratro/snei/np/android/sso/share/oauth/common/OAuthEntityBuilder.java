/*
 * Collects form parameters in insertion order and hands them with an encoding to
 * NpUrlEncodedFormEntity. The named append helpers add fixed OAuth parameter names, and each
 * returns the builder so calls chain, e.g. appendGrantType(g).appendClientId(id).build("UTF-8").
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.util.Pair;

import com.draratro.snei.np.android.sso.share.net.http.entity.NpUrlEncodedFormEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Build and create {@link NpUrlEncodedFormEntity}
 * with URLEncoded-Form params for OAuth access requests.
 */
public class OAuthEntityBuilder {

	/**
	 * A list rather than a map, so repeated keys are all kept and sent in the order appended.
	 */
	private final ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

	public OAuthEntityBuilder append(String key, String value) {
		params.add(new Pair<String, String>(key, value));
		return this;
	}

	public OAuthEntityBuilder appendAll(Map<String, String> map) {
		// Entries are added in the map's own iteration order, which depends on the map type passed
		// in.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.add(new Pair<String, String>(entry.getKey(), entry.getValue()));
		}
		return this;
	}

	public NpUrlEncodedFormEntity build(String encoding) throws UnsupportedEncodingException {
		return new NpUrlEncodedFormEntity(params, encoding);
	}

	public OAuthEntityBuilder appendGrantType(String grantType) {
		return this.append("grant_type", grantType);
	}

	public OAuthEntityBuilder appendClientId(String clientId) {
		return this.append("client_id", clientId);
	}

	public OAuthEntityBuilder appendClientSecret(String clientSecret) {
		return this.append("client_secret", clientSecret);
	}

	public OAuthEntityBuilder appendCode(String code) {
		return this.append("code", code);
	}

	public OAuthEntityBuilder appendRefreshToken(String refreshToken) {
		return this.append("refresh_token", refreshToken);
	}

	public OAuthEntityBuilder appendRedirectUri(String redirectUri) {
		return this.append("redirect_uri", redirectUri);
	}

	public OAuthEntityBuilder appendScope(String scope) {
		return this.append("scope", scope);
	}

	public OAuthEntityBuilder appendServiceEntity(String serviceEntity) {
		return this.append("service_entity", serviceEntity);
	}

}
