/*
 * Collects named form fields for a token request and serializes them into an HTTP body. Every
 * setter and addParameters go through addParameter, which drops null or empty values. encode is
 * the last step: it URL-encodes each name and value in the given charset, joins them with & and =,
 * and labels the body's content type with that charset.
 */
package auth.protocol;

import android.text.TextUtils;

import app.http.HttpBody;
import app.http.body.BytesBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form of a token request (application/x-www-form-urlencoded). Empty values are left out.
 */
public class FormParameterBuilder {
    /**
     * Insertion-ordered, so encode writes fields in the order they were first added; setting a
     * name again keeps its first position but takes the latest value.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public FormParameterBuilder addParameter(String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            parameters.put(name, value);
        }
        return this;
    }

    public FormParameterBuilder addParameters(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            addParameter(e.getKey(), e.getValue());
        }
        return this;
    }

    /** Adds the named entry of values, if it has one. */
    public FormParameterBuilder addParameterFrom(Map<String, String> values, String name) {
        // A missing key yields null from Map.get, which addParameter then skips, as it does an
        // empty value.
        return addParameter(name, values.get(name));
    }

    public FormParameterBuilder setGrantType(String grantType) {
        return addParameter("grant_type", grantType);
    }

    public FormParameterBuilder setCode(String code) {
        return addParameter("code", code);
    }

    public FormParameterBuilder setRedirectUri(String redirectUri) {
        return addParameter("redirect_uri", redirectUri);
    }

    public FormParameterBuilder setRefreshToken(String refreshToken) {
        return addParameter("refresh_token", refreshToken);
    }

    public FormParameterBuilder setScope(String scope) {
        return addParameter("scope", scope);
    }

    public FormParameterBuilder setTokenFormat(String tokenFormat) {
        return addParameter("token_format", tokenFormat);
    }

    public FormParameterBuilder setSsoToken(String ssoToken) {
        return addParameter("sso_token", ssoToken);
    }

    public FormParameterBuilder setDars(String dars) {
        return addParameter("dars", dars);
    }

    public FormParameterBuilder setServiceEntity(String serviceEntity) {
        return addParameter("service_entity", serviceEntity);
    }

    /** The correlation id, sent as cid as in the authorization request. */
    public FormParameterBuilder setCorrelationId(String correlationId) {
        return addParameter("cid", correlationId);
    }

    /**
     * An unknown charset name throws UnsupportedEncodingException, at the latest from getBytes,
     * even when there are no fields.
     */
    public HttpBody encode(String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            // The separator goes before every pair but the first, so no leading or trailing &
            // appears; with no fields the body is empty.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Example with UTF-8: grant_type=refresh_token and scope "a b" encode to
            // grant_type=refresh_token&scope=a+b, since URLEncoder writes a space as +.
            sb.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
        }
        HttpBody body = new BytesBody(sb.toString().getBytes(charset));
        body.setContentType("application/x-www-form-urlencoded; charset=" + charset);
        return body;
    }
}
