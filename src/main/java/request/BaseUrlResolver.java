/*
 * Finds the base URL for an API name in the current environment, answering from an in-memory map
 * when it can and otherwise asking a lookup service over HTTPS. The map is keyed by environment
 * name, then by API name. Its "asm" entry holds the lookup service's own address, which the
 * constructor fills in for the two built-in environments. resolve is the entry point: it checks
 * the cache, calls fetchResponse on a miss, stores the "url" field of a successful reply through
 * cacheBaseUrl, and then reads the cache back. The cache methods hold lock while they read or
 * write the environment's map.
 */
package request;

import config.ConfigProvider;
import config.TokenProvider;
import util.ResultPair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

class BaseUrlResolver {
    private final Object lock = new Object();
    private String envName;
    private ConfigProvider.SslProvider sslProvider;
    private TokenProvider tokenStore;
    /**
     * Outer key is the environment name and inner key is the API name, with an extra "asm" entry
     * for the lookup service.
     */
    private Map<String, Map<String, String>> baseUrls;

    BaseUrlResolver(String envName, ConfigProvider.SslProvider sslProvider, TokenProvider tokenStore, Map<String, Map<String, String>> cached) {
        this.envName = envName;
        this.sslProvider = sslProvider;
        this.tokenStore = tokenStore;
        
        if (cached != null) {
            // The outer map is a new copy, so adding environments never touches the caller's map.
            this.baseUrls = new HashMap<String, Map<String, String>>(cached);
        } else {
            this.baseUrls = new HashMap<String, Map<String, String>>();
        }
        
        // register asm baseUrl
        String[] envNames = new String[]{ "np", "e1-np" };
        // Each built-in environment gets an "asm" entry unless the cached map already supplies
        // one.
        for (String env : envNames) {
            registerEnvironment(env);
        }
    }

    /**
     * If there is no trailing slash "/", make sure it adds a slash "/" to the end of baseUrl.
     * @param baseUrl
     * @return String
     */
    private static String withTrailingSlash(String baseUrl) {
        // A null base URL becomes just "/". "a/b" becomes "a/b/", and "a/b/" is returned
        // unchanged.
        if (baseUrl == null) {
            return "/";
        }
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Send request to ASM API to get the latest baseUrl
     * @param request Request
     * @return Response
     * @throws IOException
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private Response fetchResponse(Request request) throws IOException, InterruptedException, ExecutionException {
        URL url = buildUrl(envName, request.getApiName());
        // The request's timeouts are used when either one is positive. Otherwise get runs with -1
        // for both, which leaves the connection defaults.
        if (request.getConnectTimeout() > 0 || request.getReadTimeout() > 0) {
            return HttpHelper.getWithTimeouts(url, sslProvider, request.getAuthType(), tokenStore, request.getConnectTimeout(), request.getReadTimeout());
        }
        return HttpHelper.get(url, sslProvider, request.getAuthType(), tokenStore);
    }

    /**
     * Cache baseUrl in memory (Map)
     * @param apiName String
     * @param baseUrl String
     */
    private void cacheBaseUrl(String apiName, String baseUrl) {
        synchronized (lock) {
            // Only an environment already in the map can receive entries. For an unregistered
            // envName nothing is stored, so resolve's second lookup returns null.
            Map<String, String> entries = baseUrls.get(envName);
            if (entries != null) {
                entries.put(apiName, withTrailingSlash(baseUrl));
            }
        }
    }

    /**
     * Register environment
     * @param envName String
     */
    private void registerEnvironment(String envName) {
        String baseUrl = String.format("https://asm.%s.community.platform.example/asm/v1/apps/me/baseUrls/", envName);
        Map<String,String> environment;
        // The inner map is copied rather than edited in place, so a map passed in through cached
        // is left unchanged.
        if (baseUrls.get(envName) == null) {
            environment = new HashMap<String,String>();
        } else {
            environment = new HashMap<String,String>(baseUrls.get(envName));
        }

        if (environment.get("asm") == null) {
            environment.put("asm", baseUrl);
        }
        baseUrls.put(envName, environment);
    }

    /**
     * Build ASM API url
     * @param envName String
     * @param apiName String
     * @return URL
     * @throws MalformedURLException
     */
    URL buildUrl(String envName, String apiName) throws MalformedURLException {
        Map<String,String> baseUrlMap = baseUrls.get(envName);
        // Throws before any network call when the environment has no entry.
        if (baseUrlMap == null) {
            throw new MalformedURLException("npEnv is not registered");
        }
        String baseUrl = baseUrlMap.get("asm");
       
        // For example, base "x/" and API "foo" give "x/foo", which fetchResponse then uses as its
        // GET target.
        return new URL(withTrailingSlash(baseUrl) + apiName);
    }

    /**
     * Get cached baseUrl
     * @param apiName String
     * @return String
     */
    String getCachedBaseUrl(String apiName) {
        synchronized (lock) {
            String baseUrl = null;
            Map<String, String> environment = baseUrls.get(envName);
            if (environment != null) {
                baseUrl = environment.get(apiName);
            }
            // Entries copied in from cached may lack the trailing slash, so the slash is also
            // added on read.
            if (baseUrl != null && !baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            return baseUrl;
        }
    }

    /**
     * Returns (baseUrl, null) on a cache hit, and (baseUrl or null, response) after a lookup. A
     * successful body that is not JSON, or that has no string "url", throws JSONException.
     */
    ResultPair<String,Response> resolve(Request request) throws IOException, InterruptedException, ExecutionException, JSONException {
        String name = request.getApiName();
        String baseUrl = getCachedBaseUrl(name);
        if (baseUrl != null) { // baseUrl exists
            return ResultPair.create(baseUrl, null);
        }
        Response response = fetchResponse(request);
        if (response.isSuccessful()) {
            JSONObject json = new JSONObject(response.getBody());
            baseUrl = json.getString("url");
            cacheBaseUrl(name, baseUrl);
        }
        // Reads back through the cache so the URL carries its trailing slash. The value is null if
        // the lookup failed or nothing could be stored.
        return ResultPair.create(getCachedBaseUrl(name), response);
    }

}
