/*
 * Common reading interface over OAuth responses, implemented for JSON bodies, URI fragments and
 * URI query strings. The get-style methods throw OAuthResponseParserException when a field is
 * absent, while the opt-style methods return the given default.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

public interface OAuthResponseParser {

	/** Returns <code>true</code> if this has an "error" or a "pdr_error_code" object. */
	public boolean isError();

	public boolean hasPdrErrorCode();

	/**
	 * Callers check hasPdrErrorCode first, since a missing value throws.
	 */
	public int getPdrErrorCode() throws OAuthResponseParserException;

	/** Returns <code>true</code> if this has "error_code" object. */
	public boolean hasErrorCode();

	public int getErrorCode() throws OAuthResponseParserException;

	public String getError() throws OAuthResponseParserException;

	/**
	 * Returns defaultValue when no description is present, so callers never need to catch for it.
	 */
	public String optErrorDescription(String defaultValue);

	public String getCode() throws OAuthResponseParserException;

	public String getAccessToken() throws OAuthResponseParserException;

	public String getTokenType() throws OAuthResponseParserException;

	public String getScope() throws OAuthResponseParserException;

	public int getExpiresIn() throws OAuthResponseParserException;

	public String optIdToken(String defaultValue);

	public String optRefreshToken(String defaultValue);

}
