/*
 * A read-only view over one ResolverRequest. getBaseUrls merges the overrides on every call, so it
 * reflects a later setBaseUrlOverrides.
 */
package config

/** What a request client of one web-API configuration reads from it. */
class ResolverInterceptor(private val request: ResolverRequest) {
    fun getConfig(): ConfigProvider = request.configProvider

    fun getTokenProvider(): TokenProvider = request.tokenProvider

    fun getBaseUrls(): Map<String, Map<String, String>> = request.mergedBaseUrls
}
