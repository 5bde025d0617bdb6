/*
 * Builds one process-wide configuration for the npwebapi client. It combines a base URL table per
 * environment, TLS socket factories from TrustKit, fixed connect and read timeouts, and an auth
 * config that fetches access tokens on a cached thread pool. initConfigInstance must run before
 * npContext is read. The resulting NpConfig is registered globally and wrapped in npContext for
 * callers.
 */
package com.ralverio.party

import com.datatheorem.android.trustkit.TrustKit

import npwebapi.NpAuthConfig
import npwebapi.NpConfig
import npwebapi.NpConfigRegistry
import npwebapi.NpContext
import npwebapi.NpEnvParams

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import javax.net.ssl.SSLSocketFactory

object WebApiConfig {

  private const val CONNECT_TIMEOUT = 10000
  private const val READ_TIMEOUT = 20000
  private var npConfig: NpConfig? = null
  var npContext: NpContext? = null
  private val executors: ExecutorService = Executors.newCachedThreadPool()

  private fun createBaseUrlMap(env: String): Map<String, String> {
    return mapOf(
      "shareScreenUat1" to "https://bfe-uat1.cdn.example/",
      "shareScreenProd" to "https://bfe-prod.cloud.example/",
      "rtcBridge" to "https://m.$env.service.example/api/rtcBridge/",
      "std:gamingLoungeGroups" to "https://m.$env.service.example/api/gamingLoungeGroups/",
      "std:sessionManager" to "https://m.$env.service.example/api/sessionManager/",
      "sessionManager" to "https://m.$env.service.example/api/sessionManager/",
      "userProfile" to "https://m.$env.service.example/api/userProfile/"
    )
  }

  fun initConfigInstance(npEnv: String, getAccessTokenCallback: (() -> String)?) {

    // If either field is already set, the call counts as initialized, so a later call, even with
    // another environment or callback, keeps the first config.
    if (npConfig != null || npContext != null) {
      LogUtil.d("Kt already initialized")
      return
    }

    val npAuthConfig = object : NpAuthConfig {
      override fun getAccessTokenFuture(): Future<String> {
        // The token callback runs on a pooled background thread rather than the caller's thread,
        // so it must be callable off the main thread.
        return executors.submit<String> {
          getAccessTokenCallback?.invoke()
        }
      }

      override fun getAuthorizationCodeFuture(): Future<String> {
        TODO("Not yet implemented")
      }

      override fun getNpTitleTokenFuture(): Future<String> {
        TODO("Not yet implemented")
      }
    }

    val baseUrls = mapOf(
      "e1-np" to createBaseUrlMap("e1-np"),
      "np" to createBaseUrlMap("np"),
    )

    // An empty npEnv falls back to "e1-np", one of the two keys in baseUrls.
    val env = npEnv.ifEmpty { "e1-np" }
    val envParams = NpEnvParams(
      env,
      CustomSSLSocketFactoryResolver(),
      null,
      CONNECT_TIMEOUT,
      READ_TIMEOUT
    )
    val config = NpConfig(envParams, npAuthConfig)
    config.setBaseUrlMap(baseUrls)
    NpConfigRegistry.register(config)
    npContext = NpContext(config)
    npConfig = config
  }

  class CustomSSLSocketFactoryResolver : NpEnvParams.SSLSocketFactoryResolver {
    override fun getSSLSocketFactory(hostname: String): SSLSocketFactory {
      // TrustKit returns a factory that applies the pinning settings configured for this hostname.
      // TrustKit must be initialized before the first connection asks for one.
      val sockFactory = TrustKit.getInstance().getSSLSocketFactory(hostname)
      return sockFactory
    }
  }
}
