/*
 * Subclasses supply only has and opt, and every typed getter here is built on those two. get turns
 * a null from opt into RedirectParseException, getInt parses get's text, and the helpers that take
 * a default fall back to it instead of throwing.
 */
package auth.protocol;

import errors.RedirectParseException;

/**
 * A server answer read by field name, whether it came as a redirect's query or fragment or as a
 * JSON body. Getters without a default throw RedirectParseException for a missing or unreadable
 * field.
 */
public abstract class ParsedRedirect {
    public abstract boolean has(String key);

    /** The field as text, or null when missing or empty. */
    protected abstract String opt(String key);

    public Object getValue(String key) throws RedirectParseException {
        // The base returns text; JsonAuthResponse overrides this to return the raw JSON value.
        return get(key);
    }

    protected String get(String key) throws RedirectParseException {
        String value = opt(key);
        if (value == null) {
            throw new RedirectParseException();
        }
        return value;
    }

    protected int getInt(String key) throws RedirectParseException {
        try {
            // Integer.parseInt accepts an optional sign but no spaces or decimals, so "3600" gives
            // 3600 while " 3600" or "3600.0" throws.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            throw new RedirectParseException(e);
        }
    }

    protected int optInt(String key, int defaultValue) {
        try {
            // An absent key gives the default, and so does a key that is present but unreadable
            // (e.g. "abc"), because the parse error is swallowed.
            return has(key) ? getInt(key) : defaultValue;
        } catch (RedirectParseException e) {
            return defaultValue;
        }
    }

    /** An "error", "error_code" or "pdr_error_code" field makes the answer an error. */
    public boolean hasError() {
        return has("error") || has("error_code") || has("pdr_error_code");
    }

    public boolean hasErrorCode() {
        return has("error_code") || has("pdr_error_code");
    }

    public int getErrorCode() throws RedirectParseException {
        // When both codes are present only error_code is read; a non-numeric error_code throws
        // here instead of falling back to pdr_error_code.
        return has("error_code") ? getInt("error_code") : getInt("pdr_error_code");
    }

    public String getError() throws RedirectParseException {
        return get("error");
    }

    public String getErrorDescription(String defaultValue) {
        String value = opt("error_description");
        return value != null ? value : defaultValue;
    }

    public String getCode() throws RedirectParseException {
        return get("code");
    }

    public String getAccessToken() throws RedirectParseException {
        return get("access_token");
    }

    public String getTokenType() throws RedirectParseException {
        return get("token_type");
    }

    /**
     * getInt's int is boxed, so the Integer is never null.
     */
    public Integer getExpiresIn() throws RedirectParseException {
        return getInt("expires_in");
    }

    public String getScope() throws RedirectParseException {
        return get("scope");
    }

    public String getIdToken() throws RedirectParseException {
        return get("id_token");
    }

    public String getRefreshToken(String defaultValue) {
        String value = opt("refresh_token");
        return value != null ? value : defaultValue;
    }

    public Integer getRefreshTokenExpiresIn(int defaultValue) {
        return optInt("refresh_token_expires_in", defaultValue);
    }

    /** The SSO session token (npsso) when the answer carries one, else null. */
    public String getSessionToken() {
        return opt("npsso");
    }

    public int getSessionTokenExpiresIn() {
        // 0 when npsso_expires_in is missing or unreadable.
        return optInt("npsso_expires_in", 0);
    }
}
