/*
 * A mutable holder of options for auth requests, made of three string maps (headers, extra
 * parameters and cookies) and four strings. OAuthRequestFactory reads it to build requests.
 * ResponseHandler.handle writes each response's correlation id back through setRedirectUri, so one
 * instance ties a request to the responses that follow it.
 */
package auth.oauth;

import android.os.Bundle;
import android.text.TextUtils;

import app.util.BundleUtils;
import auth.protocol.BaseRequestOption;

import java.util.HashMap;
import java.util.Map;

public class AuthRequestOption extends BaseRequestOption {
    private final HashMap<String, String> cookies;
    private final HashMap<String, String> extraParams;
    private final HashMap<String, String> headers;
    /**
     * OAuthRequestFactory sends this value as the cid parameter and as the correlation-id header,
     * and ResponseHandler requires later responses to echo it.
     */
    private String redirectUri;
    /**
     * Sent as the duid parameter, not as the OAuth scope.
     */
    private String scope;
    /**
     * buildAuthorizationCodeRequest sends this value as the auth_ver parameter.
     */
    private String state;
    /**
     * Sent as service_entity; the OAuth client id comes from AccountInfo instead.
     */
    private String clientId;

    public AuthRequestOption() {
        this.headers = new HashMap();
        this.extraParams = new HashMap();
        this.cookies = new HashMap();
    }

    /**
     * These package-private accessors return the live maps, so any change made through them alters
     * this option.
     */
    Map<String, String> getHeaders() {
        return this.headers;
    }

    Map<String, String> getCookies() {
        return this.cookies;
    }

    Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    /**
     * Returns false when the key or value is null or empty. Otherwise it returns true only when
     * the stored value matches exactly and case-sensitively.
     */
    public boolean hasHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }
        return value.equals(this.headers.get(key));
    }

    public String getState() {
        return state;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    public String getClientId() {
        return clientId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setHeadersFromBundle(Bundle bundle) {
        this.headers.clear();
        this.headers.putAll(BundleUtils.bundleToMap(bundle));
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        this.headers.putAll(headers);
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies.clear();
        this.cookies.putAll(cookies);
    }

    /**
     * A null bundle, or a missing nested bundle under either key, leaves the matching map as it
     * was. A nested bundle that is present replaces that map's whole contents.
     */
    public void setFromBundle(Bundle bundle) {
        if (bundle != null) {
            Bundle headers = bundle.getBundle("3OC");
            if (headers != null) {
                setHeadersFromBundle(headers);
            }

            Bundle extraParams = bundle.getBundle("k0m");
            if (extraParams != null) {
                setExtraParamsFromBundle(extraParams);
            }
        }
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setExtraParamsFromBundle(Bundle bundle) {
        this.extraParams.clear();
        this.extraParams.putAll(BundleUtils.bundleToMap(bundle));
    }

    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams.clear();
        this.extraParams.putAll(extraParams);
    }
}
