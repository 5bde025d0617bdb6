/*
 * Holds one registered ResolverRequest for the whole process. register replaces it, getInstance
 * may return null, and create throws IllegalStateException until register has run.
 */
package config

/** The app's registered web-API configuration, which request clients use by default. */
object ClientFactory {
    private var registered: ResolverRequest? = null

    @JvmStatic
    fun register(request: ResolverRequest) {
        registered = request
    }

    @JvmStatic
    fun getInstance(): ResolverRequest? = registered

    @JvmStatic
    fun create(): ResolverRequest =
        registered ?: throw IllegalStateException("no web-API configuration is registered")
}
