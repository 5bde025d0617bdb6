/*
 * Holds the result of one HTTP call: the target URL, method, status code, header fields, and
 * either a body or an error text.
 */
package request;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class Response {
    private final URL url;
    private final String method;
    private final int statusCode;
    private final String body;
    private final Map<String, List<String>> headers;
    /**
     * As built by ResponseReader, exactly one of body and error is non-null.
     */
    private final String error;

    public Response(URL url, String method, int statusCode, Map<String, List<String>> headers, String body, String error) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
        this.error = error;
    }

    public String getBody() {
        return this.body;
    }

    public String getError() {
        return this.error;
    }

    public Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    public String getMethod() {
        return this.method;
    }

    public URL getUrl() {
        return this.url;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Any 2xx status counts as success: 204 gives true, while 301 and 404 give false.
     */
    public boolean isSuccessful() {
        return 200 <= this.statusCode && this.statusCode <= 299;
    }

}
