/*
 * Bundles the config, the token provider and the per-environment base URLs, and merges a
 * replaceable override map over them on every read. The secondary constructor derives TLS
 * settings, timeouts and overrides from whatever ClientFactory has registered at that moment.
 */
package config

import javax.net.ssl.HttpsURLConnection

/**
 * A web-API configuration: the environment, the token source, and base URLs by environment and
 * API name; overrides win over the base URLs.
 */
class ResolverRequest(
    val configProvider: ConfigProvider,
    val tokenProvider: TokenProvider,
    private val baseUrls: Map<String, Map<String, String>> = emptyMap(),
) {
    private var overrides: Map<String, Map<String, String>> = emptyMap()

    /** For another environment: TLS and timeouts as the registered configuration's, or the platform's. */
    constructor(env: String, tokenProvider: TokenProvider, baseUrls: Map<String, Map<String, String>>) : this(
        ClientFactory.getInstance()?.configProvider.let {
            ConfigProvider(
                env = env,
                sslProvider = it?.sslProvider ?: object : ConfigProvider.SslProvider {
                    override fun createSocketFactory(hostname: String) = HttpsURLConnection.getDefaultSSLSocketFactory()
                },
                timeout = it?.connectTimeout ?: 0,
                timeoutSocket = it?.readTimeout ?: 0,
            )
        },
        tokenProvider,
        baseUrls,
    ) {
        // The registered configuration's overrides are copied once here, so changes it gets later
        // are not seen by this instance.
        ClientFactory.getInstance()?.let { overrides = it.overrides }
    }

    fun setBaseUrlOverrides(overrides: Map<String, Map<String, String>>) {
        this.overrides = overrides
    }

    /**
     * The keys are the union of environments from both maps, and within one environment an
     * override entry replaces the base entry with the same API name. For example, base
     * {np:{a:x,b:y}} with overrides {np:{a:z},e1:{c:w}} gives {np:{a:z,b:y},e1:{c:w}}.
     */
    val mergedBaseUrls: Map<String, Map<String, String>>
        get() = (baseUrls.keys + overrides.keys).associateWith { env ->
            baseUrls[env].orEmpty() + overrides[env].orEmpty()
        }
}
