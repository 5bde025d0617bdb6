/*
 * An immutable bundle of the environment name, a TLS socket source and two timeouts, exposed under
 * plainer property names. defaultHeaders is always an empty map.
 */
package config

import javax.net.ssl.SSLSocketFactory

/**
 * The web-API client's environment: its name (np, e1-np ...), the TLS sockets per host, and the
 * connect and read timeouts in ms.
 */
class ConfigProvider(
    private val env: String,
    val sslProvider: SslProvider,
    private val apiAuthConfig: Any? = null,
    private val timeout: Int,
    private val timeoutSocket: Int,
) {
    /**
     * Returns a socket factory for each hostname, so callers can choose TLS settings host by host.
     */
    interface SslProvider {
        fun createSocketFactory(hostname: String): SSLSocketFactory
    }

    val envName: String
        get() = env

    /**
     * Both timeouts pass through unchanged. The secondary constructor of ResolverRequest fills
     * them with 0 when no configuration is registered.
     */
    val connectTimeout: Int
        get() = timeout

    val readTimeout: Int
        get() = timeoutSocket

    /** Form parameters every request carries; none are configured. */
    val defaultHeaders: Map<String, String>
        get() = emptyMap()
}
