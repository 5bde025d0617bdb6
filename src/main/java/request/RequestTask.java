/*
 * Base for runnable request tasks. The constructor captures the request, SSL provider, token
 * provider and the environment's default timeouts from the configuration once. getDefaultHeaders,
 * by contrast, asks the environment each time it is called. Subclasses supply run and use these
 * getters.
 */
package request;

import config.ConfigProvider;
import config.ResolverInterceptor;
import config.TokenProvider;

import java.util.Map;

/**
 * Task that resolve base URL and execute HTTP request.
 */
abstract class RequestTask implements Runnable {

    private ConfigProvider environment;
    private ConfigProvider.SslProvider sslProvider;
    private TokenProvider tokenStore;

    private Request request;

    private String envName;
    /**
     * FetchTask uses these environment defaults only when the request sets neither of its own
     * timeouts.
     */
    private int defaultConnectTimeout;
    private int defaultReadTimeout;

    protected RequestTask(ResolverInterceptor config, Request request) {
        this.environment = config.getConfig();
        this.envName = environment.getEnvName();
        this.sslProvider = environment.getSslProvider();
        this.request = request;
        this.tokenStore = config.getTokenProvider();
        this.defaultConnectTimeout = environment.getConnectTimeout();
        this.defaultReadTimeout = environment.getReadTimeout();
    }

    public TokenProvider getTokenStore() {
        return tokenStore;
    }

    public int getDefaultConnectTimeout() {
        return defaultConnectTimeout;
    }

    public Map<String, String> getDefaultHeaders() {
        return environment.getDefaultHeaders();
    }

    public Request getRequest() {
        return this.request;
    }

    public int getDefaultReadTimeout() {
        return defaultReadTimeout;
    }

    public ConfigProvider.SslProvider getSslProvider() {
        return sslProvider;
    }
}
