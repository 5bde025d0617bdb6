/*
 * Runs requests in the background and reports each result through a Callback. Every request
 * becomes a FetchTask. The task resolves its base URL through the one BaseUrlResolver shared by
 * all tasks, merges default headers and timeouts, and sends the call through HttpHelper.
 * executeAsync runs tasks concurrently on a cached thread pool. executeSerial runs them one at a
 * time, in submission order, on a single thread. Callbacks are invoked on those executor threads.
 */
package request;

import config.ClientFactory;
import config.ConfigProvider;
import config.ResolverInterceptor;
import util.ResultPair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestClient {

    private final static String TAG = Request.class.getSimpleName();

    private ExecutorService asyncExecutor;
    private ExecutorService serialExecutor;
    /**
     * Both executors share this resolver, so a base URL cached by one task is reused by later
     * tasks.
     */
    private BaseUrlResolver baseUrlResolver;

    private ResolverInterceptor config;

    public RequestClient() {
        this(new ResolverInterceptor(ClientFactory.create()));
    }

    public RequestClient(ResolverInterceptor interceptors) {
        init(interceptors);
    }

    private void init(ResolverInterceptor config) {
        this.config = config;
        asyncExecutor = Executors.newCachedThreadPool();
        serialExecutor = Executors.newSingleThreadExecutor();

        ConfigProvider configProvider = config.getConfig();
        baseUrlResolver = new BaseUrlResolver(
            configProvider.getEnvName(),
            configProvider.getSslProvider(),
            config.getTokenProvider(),
            config.getBaseUrls()
        );
    }

    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones. Later submits are rejected
        // with RejectedExecutionException.
        asyncExecutor.shutdownNow();
        serialExecutor.shutdownNow();
    }

    public void executeAsync(Request request, Callback callback) {
        FetchTask task = new FetchTask(config, request, callback, baseUrlResolver);
        asyncExecutor.submit(task);
    }

    public void executeSerial(Request request, Callback callback) {
        FetchTask task = new FetchTask(config, request, callback, baseUrlResolver);
        serialExecutor.submit(task);
    }

    public interface Callback {
        void onResponse(Request request, Response response);
        void onFailure(Request request, Exception error);
    }

    /**
     * Thread to do baseUrl fetching and http request to ASM API
     */
    static class FetchTask extends RequestTask {
        private final Callback callback;
        private BaseUrlResolver resolver;

        FetchTask(ResolverInterceptor config, Request req, Callback callback, BaseUrlResolver resolver) {
            super(config, req);
            this.callback = callback;
            this.resolver = resolver;
        }

        @Override
        public void run() {
            Request request = this.getRequest();
            try {
                ResultPair<String,Response> result = resolver.resolve(request);

                // A non-null response means a lookup was made. A failed lookup goes to onResponse
                // rather than onFailure, so the caller can see its status and error text.
                Response assertResponse = result.second;
                if (assertResponse != null && !assertResponse.isSuccessful()) {
                    callback.onResponse(request, assertResponse);
                    return;
                }

                String baseUrl = result.first;
                // This is reached only when the lookup succeeded but its URL could not be cached
                // for this environment.
                if (baseUrl == null) {
                    callback.onFailure(request, new RuntimeException("baseUrl is null."));
                    return;
                }

                int connectTimeout = -1;
                int readTimeout = -1;
                // The request's timeouts are taken as a pair if either is set, otherwise the
                // environment's pair is used. With request values 5000 and -1, the connect timeout
                // is 5000 and the read timeout keeps the connection default, even if the
                // environment defines one.
                if (request.getConnectTimeout() >= 0 || request.getReadTimeout() >= 0) {
                    connectTimeout = request.getConnectTimeout();
                    readTimeout = request.getReadTimeout();
                } else {
                    if (this.getDefaultConnectTimeout() >= 0 || this.getDefaultReadTimeout() >= 0) {
                        connectTimeout = this.getDefaultConnectTimeout();
                        readTimeout = this.getDefaultReadTimeout();
                    }
                }

                // attach default headers
                Map<String,String> headers = getDefaultHeaders();
                if (headers != null) {
                    Map<String,String> requestHeaders = request.getHeaders();
                    if (requestHeaders == null) {
                        requestHeaders = new HashMap<String, String>();
                        request.setHeaders(requestHeaders);
                    }
                    for (Map.Entry<String,String> param : headers.entrySet()) {
                        String key = param.getKey();
                        if (!requestHeaders.containsKey(key)) {
                            requestHeaders.put(key, param.getValue());
                        }
                    }
                }

                // start http request
                Response response = HttpHelper.execute(baseUrl, this.getSslProvider(), request, getTokenStore(), connectTimeout, readTimeout);

                callback.onResponse(request, response);
            } catch (Exception e) {
                callback.onFailure(request, e);
            }
        }

    }
}
