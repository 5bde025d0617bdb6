/*
 * Three token lookups that every provider must supply, each as a Future, plus a title token that
 * fails by default.
 */
package config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** Where the web-API client gets the tokens it sends. */
public interface TokenProvider {
    Future<String> fetchAccessToken();

    Future<String> getRefreshToken();

    Future<String> getAuthCode();

    /** A title token, which a provider that has none does not give. */
    default Future<String> getTitleToken() {
        // The future is returned already failed, so get() throws ExecutionException wrapping
        // UnsupportedOperationException instead of blocking.
        CompletableFuture<String> none = new CompletableFuture<>();
        none.completeExceptionally(new UnsupportedOperationException("no title token"));
        return none;
    }
}
