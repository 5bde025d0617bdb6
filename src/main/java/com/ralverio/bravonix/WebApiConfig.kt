/*
 * Builds the shared resolver client once and registers it with ClientFactory. initialize creates a
 * ConfigProvider with a hostname-based SSL provider and wraps it with the token provider in a
 * ResolverRequest. It then stores the resulting ResolverInterceptor, which getClient returns;
 * before initialize runs, getClient returns null.
 */
package com.ralverio.bravonix

import android.util.Log
import config.ClientFactory
import config.ConfigProvider
import config.ResolverInterceptor
import config.ResolverRequest
import config.TokenProvider
import com.ralverio.telemetry.NativeTelemetryEventEmitter
import javax.net.ssl.SSLSocketFactory
import ssl.SSLCertificatesManager

object WebApiConfig {
    private var apiConfig: ResolverRequest? = null
    private var client: ResolverInterceptor? = null

    fun getClient() : ResolverInterceptor? {
        return client
    }

    fun initialize(npEnv: String, baseUrlOverrides: Map<String, String>, nativeTelemetryEventEmitter: NativeTelemetryEventEmitter, npAuthConfig: TokenProvider = AuthConfig(nativeTelemetryEventEmitter)) {
        // A later call only logs, and its environment, overrides and token provider are discarded.
        if (apiConfig == null && client == null) {
            val sslConfig =
                SocketFactoryProvider()

            val apiConfig =
                ConfigProvider(
                    env = npEnv,
                    sslProvider = sslConfig,
                    apiAuthConfig = null,
                    timeout = 10000,
                    timeoutSocket = 20000,
                )

            val resolverRequest = ResolverRequest(apiConfig, npAuthConfig)
            // The overrides are applied only under the given environment, as a one-entry map from
            // npEnv to the caller's entries.
            resolverRequest.setBaseUrlOverrides(mapOf(npEnv to baseUrlOverrides))
            ClientFactory.register(
                resolverRequest,
            )

            client = ResolverInterceptor(resolverRequest)
            this.apiConfig = resolverRequest
        } else {
            Log.d("BravoNix", "Kt already initialized")
        }
    }

    class SocketFactoryProvider : ConfigProvider.SslProvider {
        override fun createSocketFactory(hostname: String): SSLSocketFactory {
            // Each hostname gets its socket factory from the SSLCertificatesManager instance.
            return SSLCertificatesManager.getInstance().getSSLSocketFactory(hostname)
        }
    }

    private external fun nativeGetAccessToken(callback: (String) -> Unit)
}
