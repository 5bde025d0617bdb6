/*
 * Performs the HTTPS calls. execute sends an API request assembled from a resolved base URL, path,
 * query string, headers and an optional body. get and getWithTimeouts send a bare GET to a
 * complete URL, such as the base URL lookup. Both paths refuse any connection that is not HTTPS,
 * add one authentication header through applyAuthHeader, optionally install a per-host SSL socket
 * factory, and hand the connection to ResponseReader before disconnecting in finally. A timeout
 * below zero leaves the connection's own default in place.
 */
package request;

import android.net.Uri;

import config.ConfigProvider;
import config.TokenProvider;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

class HttpHelper {

    /**
     * Execute HTTP request
     * @param baseUrl String
     * @param provider SslProvider
     * @param request Request
     * @param connectTimeout int
     * @param readTimeout int
     * @return Response
     * @throws IOException
     */
    static Response execute(String baseUrl, ConfigProvider.SslProvider provider, Request request, TokenProvider tokenStore, int connectTimeout, int readTimeout) throws IOException, InterruptedException, ExecutionException {

        // baseUrl is expected to end in "/", as BaseUrlResolver supplies it. buildUri drops a
        // leading "/" from the path so the two join without a double slash.
        Uri.Builder builder = buildUri(baseUrl, request.getPath());
        appendQueryParams(builder, request.getQueryParams());
        
        Request.HttpMethod method = request.getMethod();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(builder.build().toString());
            urlConnection = (HttpURLConnection) url.openConnection();

            // openConnection has not contacted the server yet, so a plain http URL is rejected
            // before anything is sent.
            if (!(urlConnection instanceof HttpsURLConnection)) {
                throw new IOException("Cleartext HTTP traffic is not permitted");
            }

            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            applyAuthHeader(httpsUrlConnection, request.getAuthType(), tokenStore);

            // Request headers are set after the auth header, so a request header with the same
            // name replaces it.
            Map<String,String> headers = request.getHeaders();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }

            if (provider != null) {
                // A factory is created for the host name of each target URL.
                httpsUrlConnection.setSSLSocketFactory(provider.createSocketFactory(url.getHost()));
            }

            // Form parameters go out URL-encoded as the body, in place of any other body.
            Map<String,String> formParams = request.getFormParams();
            String form = null;
            if (formParams != null && !formParams.isEmpty()) {
                Uri.Builder formBuilder = new Uri.Builder();
                appendQueryParams(formBuilder, formParams);
                form = formBuilder.build().getEncodedQuery();
                // This is set after the header loop, so it overrides any Content-Type the request
                // carried.
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }

            urlConnection.setRequestMethod(method.name());

            if (connectTimeout >= 0) {
                urlConnection.setConnectTimeout(connectTimeout);
            }

            if (readTimeout >= 0) {
                urlConnection.setReadTimeout(readTimeout);
            }

            // setDoOutput must come before getOutputStream. Opening the output stream starts the
            // request, so the method, headers and timeouts all have to be set above this point.
            if (form != null || request.hasBody()) {
                urlConnection.setDoOutput(true);
                OutputStream output = urlConnection.getOutputStream();

                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output))) {
                    // A non-empty form takes priority, and request.getBody() is written only when
                    // there is no form.
                    writer.write(form != null ? form : request.getBody());
                    writer.flush();
                }
            }

            urlConnection.connect();
            // The whole response is read into strings here, before finally disconnects.
            return ResponseReader.readResponse(urlConnection);

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    static Uri.Builder buildUri(String baseUrl, String relativePath) {
        // For example, base "x/" with "/users" or "users" gives "x/users" either way. A null path
        // throws NullPointerException.
        String path = relativePath.startsWith("/") ? baseUrl + relativePath.substring(1) : baseUrl + relativePath;
        return Uri.parse(path).buildUpon();
    }

    static Response get(URL url, ConfigProvider.SslProvider sslProvider, Request.AuthType authType, TokenProvider tokenStore) throws IOException, InterruptedException, ExecutionException {
        // -1 for both timeouts means neither timeout is changed.
        return getWithTimeouts(url, sslProvider, authType, tokenStore, -1, -1);
    }

    static Response getWithTimeouts(URL url, ConfigProvider.SslProvider sslProvider, Request.AuthType authType, TokenProvider tokenStore, int connectTimeout, int readTimeout) throws IOException, InterruptedException, ExecutionException {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            if (connectTimeout >= 0) {
                urlConnection.setConnectTimeout(connectTimeout);
            }
            if (readTimeout >= 0) {
                urlConnection.setReadTimeout(readTimeout);
            }

            if (!(urlConnection instanceof HttpsURLConnection)) {
                throw new IOException("Cleartext HTTP traffic is not permitted");
            }

            HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;
            applyAuthHeader(httpsUrlConnection, authType, tokenStore);

            if (sslProvider != null) {
                httpsUrlConnection.setSSLSocketFactory(sslProvider.createSocketFactory(url.getHost()));
            }

            // Only the auth header is sent on this path. No request headers, query parameters or
            // body are added.
            urlConnection.connect();
            return ResponseReader.readResponse(urlConnection);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static void appendQueryParams(Uri.Builder builder, Map<String, String> queryParams) {
        // The builder encodes keys and values, and their order follows the map's iteration order.
        // A null or empty map adds nothing.
        if (queryParams != null && !queryParams.isEmpty()) {
            for (String key : queryParams.keySet()) {
                String value = queryParams.get(key);
                builder.appendQueryParameter(key, value);
            }
        }
    }

    private static void applyAuthHeader(HttpsURLConnection connection, Request.AuthType authType, TokenProvider tokenStore) throws InterruptedException, ExecutionException {
        // Each token comes from blocking on its Future, so a slow token source holds up the
        // calling thread. A failure surfaces as ExecutionException. A null authType makes the
        // switch throw NullPointerException.
        switch (authType) {
            case ACCESS_TOKEN:
                connection.setRequestProperty("Authorization", "Bearer " + tokenStore.fetchAccessToken().get());
                break;
            case AUTHORIZATION_CODE:
                connection.setRequestProperty("X-NP-GRANT-CODE", tokenStore.getAuthCode().get());
                break;
            case NP_TITLE_TOKEN:
                connection.setRequestProperty("X-NP-TITLE-TOKEN", tokenStore.getTitleToken().get());
                break;
            default:
                break;
        }
    }
}
