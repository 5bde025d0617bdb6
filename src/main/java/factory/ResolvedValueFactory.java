/*
 * Hands back a client built by OkHttpClientProvider's own builder for the given context.
 */
package factory;

import android.content.Context;

import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * Builds the one OkHttpClient that React Native's networking shares (MainApplication installs it
 * as OkHttpClientProvider's factory): React Native's own builder, with its cookie jar and cache.
 */
public class ResolvedValueFactory {
    /**
     * Each call builds a new client, so the sharing depends on the provider keeping the one it
     * gets.
     */
    public static OkHttpClient create(Context context, String appId) {
        return OkHttpClientProvider.createClientBuilder(context).build();
    }
}
