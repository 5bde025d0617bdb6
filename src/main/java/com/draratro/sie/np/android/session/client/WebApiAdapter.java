/*
 * Turns JSON request descriptions into HTTP calls and hands each result back to native code as
 * JSON. request parses the required and optional keys, builds a Request with access-token auth,
 * and passes it to RequestClient, serially or asynchronously, with a ResponseCallback that
 * remembers the caller's requestId. When the call finishes, the callback converts the Response or
 * the exception to JSON. It then passes that JSON, with the same requestId, to the native
 * onResponse. The key-name constants fix the JSON field names used in both directions.
 */
package com.draratro.sie.np.android.session.client;

import android.util.ArrayMap;

import androidx.annotation.Keep;

import request.Request;
import request.RequestClient;
import request.Response;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiAdapter {
    private static final String tag = WebApiAdapter.class.getSimpleName();
    /**
     * One client per adapter instance; every request from this adapter, serial or asynchronous,
     * goes through it.
     */
    private RequestClient requester = new RequestClient();

    @Keep
    private static final String API_GROUP_KEY    = "api_group";
    @Keep
    private static final String HTTP_METHOD_KEY  = "http_method";
    @Keep
    private static final String END_POINT_KEY    = "end_point";
    @Keep
    private static final String QUERY_PARAMS_KEY = "query_params";
    @Keep
    private static final String HEADERS_KEY      = "headers";
    @Keep
    private static final String PATH_PARAMS_KEY  = "path_params";
    @Keep
    private static final String BODY_KEY         = "body";

    @Keep
    private static final String REQUEST_URL      = "request_url";
    @Keep
    private static final String STATUS_CODE_KEY  = "status_code";
    @Keep
    private static final String HEADER_FIELDS_KEY= "header_fields";
    @Keep
    private static final String ERROR_KEY        = "error";
    @Keep
    private static final String ERROR_CLASS_KEY  = "error_class";

    @Keep
    public WebApiAdapter() {
    }

    /**
     * Maps the numeric http_method field to a verb; for example, 3 gives PATCH. Values outside 0
     * to 4 throw IllegalArgumentException. request does not catch it, so it propagates out of
     * request instead of being logged.
     */
    private static Request.HttpMethod toHttpMethod(int value) {
        switch (value) {
            case 0: return Request.HttpMethod.GET;
            case 1: return Request.HttpMethod.POST;
            case 2: return Request.HttpMethod.PUT;
            case 3: return Request.HttpMethod.PATCH;
            case 4: return Request.HttpMethod.DELETE;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Flattens multi-valued headers into one string per name, keeping each name as given.
     */
    private static Map<String, String> convertHeaders(Map<String, List<String>> allHeaders) {
        Map<String, String> headerMap = new ArrayMap<>();

        for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
            List<String> values = entry.getValue();
            // For example, a header with values a and b becomes "a; b", and a header with no
            // values maps to an empty string.
            headerMap.put(entry.getKey(), joinValues("; ", values));
        }

        return headerMap;
    }

    private static String joinValues(String delimiter, List<String> values) {
        switch (values.size()) {
            case 0:
                return "";
            case 1:
                return values.get(0);
            default:
                StringBuilder sb = new StringBuilder();
                boolean isFirst = true;
                for (String value : values) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        sb.append(delimiter);
                    }
                    sb.append(value);
                }
                return sb.toString();
        }
    }

    //-------------------------------------------------------------------------
    // Json
    //-------------------------------------------------------------------------
    private static Map<String, String> jsonToMap(JSONObject json) throws JSONException {
        // Copies every top-level key into a string map, reading each value with getString, so
        // non-string values are stored in their string form.
        Map<String, String> map = new ArrayMap<>();
        Iterator<String> iter = json.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            String value = map.get(key);
            // Entries with a null key or a null value are skipped, because JSONObject keys must be
            // non-null and a null value would remove the key.
            if (key != null && value != null) json.put(key, value);
        }
        return json;
    }

    /**
     * Failure payload: error holds the exception message, and error_class holds the fully
     * qualified class name, e.g. java.io.IOException.
     */
    public JSONObject errorToJson(Exception ex) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ERROR_KEY, ex.getMessage());
        json.put(ERROR_CLASS_KEY, ex.getClass().getName());

        return json;
    }

    /**
     * Builds the result payload with request_url, http_method, status_code and body; header_fields
     * is added only when the response has at least one header.
     */
    public JSONObject responseToJson(Response response) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(REQUEST_URL, response.getUrl().toString());
        json.put(HTTP_METHOD_KEY, response.getMethod());
        json.put(STATUS_CODE_KEY, response.getStatusCode());

        Map<String, List<String>> headerFields = response.getHeaders();
        if (!headerFields.isEmpty()) {
            json.put(HEADER_FIELDS_KEY, mapToJson(convertHeaders(headerFields)));
        }

        // When the response carries an error, the error replaces the body under body, so the
        // receiver reads one field either way.
        if (response.getError() != null) {
            json.put(BODY_KEY, response.getError());
        } else {
            json.put(BODY_KEY, response.getBody());
        }

        return json;
    }

    //----------------------------------------------------------------------
    // Request and Response
    //----------------------------------------------------------------------
    @Keep
    void request(long requestId, String requestJson, boolean isSequential) {
        // api_group, http_method and end_point are required, and the other keys are optional. Any
        // JSONException, such as a missing required key, is only logged, so no onResponse is sent
        // for that requestId.
        try
        {
            JSONObject json = new JSONObject(requestJson);

            String apiGroup = json.getString(API_GROUP_KEY);
            Request.HttpMethod httpMethod = toHttpMethod(json.getInt(HTTP_METHOD_KEY));
            Logger.debug(tag, "method=" + httpMethod.toString());
            String endPoint = json.getString(END_POINT_KEY);
            Logger.debug(tag, "apiGroup=" + apiGroup + ", endPoint=" + endPoint);

            // Stays null when path_params is absent and is passed to the Request constructor as
            // is.
            Map<String, String> pathParams = null;
            if (json.has(PATH_PARAMS_KEY)) {
                pathParams = jsonToMap(json.getJSONObject(PATH_PARAMS_KEY));
                Logger.debug(tag, "pathParams=" + pathParams);
            }

            // The auth type is always access token; headers, query parameters and body are applied
            // after construction, and only when present.
            Request request = new Request(apiGroup, Request.AuthType.ACCESS_TOKEN, httpMethod, endPoint, pathParams);

            if (json.has(HEADERS_KEY)) {
                Map<String, String> headers = jsonToMap(json.getJSONObject(HEADERS_KEY));
                Logger.debug(tag, "headers=" + headers);
                request.setHeaders(headers);
            }

            if (json.has(QUERY_PARAMS_KEY)) {
                Map<String, String> queries = jsonToMap(json.getJSONObject(QUERY_PARAMS_KEY));
                Logger.debug(tag, "queries=" + queries);
                request.setQueryParams(queries);
            }

            if (json.has(BODY_KEY)) {
                String body = json.getString(BODY_KEY);
                Logger.debug(tag, "body=" + body);
                request.setBody(body);
            }

            // isSequential picks executeSerial over executeAsync. Both receive a fresh callback
            // bound to this requestId, so the reply carries the same id.
            if (isSequential) {
                Logger.debug(tag, "call NpRequester#requestSequential method");
                requester.executeSerial(request, new ResponseCallback(requestId));
            } else {
                Logger.debug(tag, "call NpRequester#request method");
                requester.executeAsync(request, new ResponseCallback(requestId));
            }
        }
        catch (JSONException ex)
        {
            Logger.error(tag, ex.getMessage());
        }
    }

    /**
     * Implemented natively; receives the requestId given to request and the JSON built by
     * responseToJson or errorToJson.
     */
    @Keep
    public native void onResponse(long requestId, String responseJson);


    /**
     * A non-static inner class, so it can reach errorToJson, responseToJson and the native
     * onResponse of the adapter that created it.
     */
    private class ResponseCallback implements RequestClient.Callback {
        private long requestId;

        public ResponseCallback(long requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onFailure(Request request, Exception ex) {
            Logger.error(WebApiAdapter.getTag(), "onFailure, error=" + ex.getMessage());
            JSONObject json;
            // If building the JSON fails, only a log line is written, and the native onResponse is
            // not called for this request.
            try {
                json = errorToJson(ex);
                WebApiAdapter.this.onResponse(requestId, json.toString());
            } catch (JSONException ex2) {
                Logger.error(WebApiAdapter.getTag(), ex2.getMessage());
            }
        }

        @Override
        public void onResponse(Request request, Response response) {
            Logger.debug(
                    WebApiAdapter.getTag(),
                    "onResponse, url=" + response.getUrl().toString()
                        + ", method="      + response.getMethod()
                        + ", statusCode="  + response.getStatusCode()
                        + ", headerFields="+ response.getHeaders()
                        + ", response(body)="  + response.getBody()
                        + ", response(error)=" + response.getError());
            JSONObject json;
            try {
                json = responseToJson(response);
                // The WebApiAdapter.this qualifier is required because this class's own onResponse
                // has the same name and would hide the outer method.
                WebApiAdapter.this.onResponse(requestId, json.toString());
            } catch (JSONException ex) {
                Logger.error(WebApiAdapter.getTag(), ex.getMessage());
            }
        }
    }

    /**
     * Static accessor the callback uses for its log tag.
     */
    static String getTag() { return tag; }
}
