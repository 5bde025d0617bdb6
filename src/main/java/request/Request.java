/*
 * Describes one API call: the API name used to find its base URL, a path relative to that base,
 * the HTTP method, the kind of authentication, and optional query parameters, form parameters,
 * headers, body and timeouts. Path placeholders are filled in once, in the constructor. The other
 * parts are set afterwards and read when the request is sent.
 */
package request;

import java.util.Map;

public class Request {
    public enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE
    };

    public enum AuthType {
        ACCESS_TOKEN, AUTHORIZATION_CODE, NP_TITLE_TOKEN
    }

    private String apiName;
    private String path;
    private AuthType authType;
    private HttpMethod method;
    private Map<String,String> pathParams;
    private Map<String,String> queryParams;
    private Map<String,String> formParams;
    private Map<String,String> headers;
    private String body;
    /**
     * -1 means not set. FetchTask then falls back to the environment's timeouts.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;

    /**
     * Create an API Request instance
     * @param apiName
     * @param path
     */
    public Request(String apiName, String path) {
        // Defaults to access-token auth, GET and no path parameters.
        this(apiName, AuthType.ACCESS_TOKEN, HttpMethod.GET, path, null);
    }

    /**
     * Create an API Request instance
     * @param apiName
     * @param authType
     * @param method
     * @param path
     * @param pathParams
     */
    public Request(String apiName, AuthType authType, HttpMethod method, String path, Map<String,String> pathParams) {
        this.apiName = apiName;
        this.authType = authType;
        this.method = method;
        this.pathParams = pathParams;

        applyPathParams(path);
    }

    private void applyPathParams(String path) {
        // Every occurrence of "{key}" in the path is replaced by its value, so "/users/{id}" with
        // id=42 becomes "/users/42". A null value throws NullPointerException. Later changes to
        // the map do not alter the path.
        if (this.pathParams != null && !this.pathParams.isEmpty()) {
            for (String key : this.pathParams.keySet()) {
                path = path.replace("{" + key + "}", this.pathParams.get(key));
            }
            this.path = path;
        } else {
            this.path = path;
        }
    }

    public String getApiName() {
        return this.apiName;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getBody() {
        return this.body;
    }

    public int getConnectTimeout() { return connectTimeout; }

    public String getPath() {
        return path;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public int getReadTimeout() { return readTimeout; }

    public boolean hasBody() {
        // An empty string counts as no body, so nothing is written.
        return this.getBody() != null && this.getBody().length() > 0;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    public void setFormParams(Map<String, String> formParams) {
        this.formParams = formParams;
    }


}
