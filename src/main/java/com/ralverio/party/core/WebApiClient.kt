/*
 * Runs HTTP requests issued by native code through a RequestClient and reports each outcome back
 * through a native callback. sendRequest queues the work on a single-thread coroutine dispatcher,
 * and sendRequestInternal builds the Request and dispatches it asynchronously. Each outcome is
 * passed to nativeOnReceiveResponse with the request id, using -1 as the status when no HTTP
 * response exists. Failed outcomes are also sent to TelemetryErrorReporter with a severity chosen
 * by decideSeverity. After terminate, new requests fail at once with the -1 status.
 */
package com.ralverio.party.core

import com.google.gson.reflect.TypeToken
import com.ralverio.bravonix.WebApiConfig
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import request.Request
import request.RequestClient
import request.Response
import resources.Logger

class WebApiClient @Throws(PartyException::class) constructor(): CoroutineScope {
    private var requester : RequestClient?
    private val connectError = -1
    private val dispatcher: ExecutorCoroutineDispatcher

    init {
        // With one thread, sendRequest calls start in the order they arrive.
        val executor = Executors.newSingleThreadExecutor()
        dispatcher = executor.asCoroutineDispatcher()
        // Construction throws INVALID_SEQUENCE when WebApiConfig has no client, so WebApiConfig
        // must be set up before this class is created.
        val client = WebApiConfig.getClient() ?: throw PartyException(PartyErrorCode.INVALID_SEQUENCE)
        requester = RequestClient(client)
    }

    data class ErrorResponse (
        var error: Error?
    ) {
        data class Error(val code: String?, val message: String?)
    }

    override val coroutineContext: CoroutineContext
        get() = dispatcher

    fun terminate() {
        requester?.shutdown()
        // Clearing the requester sends later requests down the already-terminated branch instead
        // of to a shut-down client.
        requester = null
    }

    @Suppress("FunctionName")
    private external fun nativeOnReceiveResponse(requestId: Long, httpStatus: Int, headerFieldsJson: String, responseBody: String)

    @Suppress("UNUSED_PARAMETER")
    private fun callNativeOnReceiveResponse(requestId: Long, httpStatus: Int, headerFieldsJson: String, responseBody: String) {
        nativeOnReceiveResponse(requestId, httpStatus, headerFieldsJson, responseBody)
    }

    private fun convertJsonToMap(json: String): Map<String, String> {
        val gson = com.google.gson.Gson()
        val type = object: TypeToken<Map<String, String>>() {}.type
        return gson.fromJson(json, type)
    }

    /**
     * Turns a body of the form {error:{code,message}} into "code:X, message:Y". If Gson parses the
     * text to null or throws, the result is "Failed to parse" followed by the raw text.
     */
    private fun convertToErrorMessage(json: String): String {
        val defaultMessage = "Failed to parse $json"

        return try {
            val error = com.google.gson.Gson().fromJson<ErrorResponse>(json, ErrorResponse::class.java)

            error?.let {
                "code:${it.error?.code}, message:${it.error?.message}"
            } ?: defaultMessage
        } catch (e: Exception) {
            Logger.logError(e)
            defaultMessage
        }
    }

    /**
     * Maps a failed call to normal, info or major. For example, an rtcBridge DELETE on
     * /v1/bridges/b1/peers/p1?x=1 with status 404 has its query stripped, matches the peers
     * pattern and yields info, while any other rtcBridge 404 is major.
     */
    private fun decideSeverity(apiGroup: String, path: String, method: String, statusCode: Int): String {
        // Paths are matched without their query string
        val excludeQueryParams = { inputPath: String -> inputPath.replace(Regex("\\?.*"), "") }
        val normal = "normal"
        val info = "info"
        val major = "major"

        return if (apiGroup == "rtcBridge") {
            if (statusCode == 404) {
                if ((method == "POST" && excludeQueryParams(path).contains(Regex("/v1/bridges/.*/peers")))
                    || (method == "DELETE" && excludeQueryParams(path).contains(Regex("/v1/bridges/.+/peers/.+")))) {
                    info
                } else {
                    major
                }
            } else  {
                // For a connection failure (-1) on rtcBridge, GET and POST are normal, DELETE is
                // info, and any other method is major.
                if (statusCode == connectError) {
                    when (method) {
                        "GET" -> normal
                        "POST" -> normal
                        "DELETE" -> info
                        else -> major
                    }
                } else {
                    major
                }
            }
        } else if (apiGroup.contains("shareScreen")) {
            if (statusCode == connectError && method == "POST" && excludeQueryParams(path).contains(Regex("/v1/events"))) {
                info
            } else {
                major
            }
        } else if (apiGroup == "userProfile" && (statusCode == connectError && method == "GET" && excludeQueryParams(path).contains(Regex("/v1/internal/users/me/blocks")))) {
            // In userProfile, only a connection failure on a GET of the blocks path is normal;
            // every other unmatched case falls through to major.
            normal
        } else {
            major
        }
    }

    private fun sendRequestInternal(requestId: Long, apiGroup: String, path: String, method: String, requestHeader: String, requestBody: String? ) {
        // Joins group and path, for example "rtcBridge:/v1/bridges", and is used only as the
        // telemetry label.
        val apiUrl = "$apiGroup:${path}"

        try {
            Logger.log("$requestId, $apiGroup, $method, $path, $requestHeader, $requestBody")

            // valueOf throws for an unknown method name, which sends control to the catch block
            // below.
            val request = Request(
                apiGroup,
                Request.AuthType.ACCESS_TOKEN,
                Request.HttpMethod.valueOf(method),
                path,
                mapOf()
            )

            // The requestHeader JSON is parsed as a string map and applied as query parameters,
            // not headers; malformed JSON throws into the catch block.
            request.queryParams = convertJsonToMap(requestHeader)
            // A null or empty body leaves request.body unset.
            if (null != requestBody && 0 < requestBody.length) {
                request.body = requestBody
            }

            // Copies the field into a local so the null check still holds if terminate runs
            // concurrently.
            val requester = requester

            if (requester != null) {
                requester.executeAsync(request, object : RequestClient.Callback {
                    override fun onFailure(request: Request?, exception: Exception?) {
                        Logger.log("NpRequest: $request, Exception: $exception")
                        // A transport failure gives native code the status -1, an empty header
                        // object and an empty body.
                        callNativeOnReceiveResponse(requestId, connectError, "{}", "")

                        val errMsg = exception?.message ?: ""
                        TelemetryErrorReporter.reportNetworkError(apiUrl, method, connectError, null, errMsg, decideSeverity(apiGroup, path, method, connectError))
                    }

                    override fun onResponse(request: Request?, response: Response?) {
                        response?.let {
                            Logger.log("statusCode: " + it.statusCode + ", body: " + it.body + ", isSuccessful: " + it.isSuccessful + ", header: " + it.headers)

                            val headerMap = mutableMapOf<String, String>()
                            // Multi-valued headers are joined with commas, and entries with a null
                            // key are dropped before the map is serialized to JSON.
                            it.headers.forEach { header ->
                                if (header.key != null) {
                                    headerMap[header.key] = header.value.joinToString(",")
                                }
                            }
                            val headerFieldsJson = com.google.gson.Gson().toJson(headerMap)

                            // A failed response passes its error text, or an empty string, in
                            // place of the body.
                            val responseBody = if (it.isSuccessful) {
                                it.body
                            } else {
                                (it.error ?: "")
                            }!!

                            callNativeOnReceiveResponse(requestId, it.statusCode, headerFieldsJson, responseBody)

                            // Telemetry is reported only after native code has received the
                            // response.
                            if (!it.isSuccessful) {
                                TelemetryErrorReporter.reportNetworkError(apiUrl, method, it.statusCode, null, convertToErrorMessage(responseBody), decideSeverity(apiGroup, path, method, it.statusCode))
                            }
                        }
                    }
                })
            } else {
                Logger.warn("npRequester was already terminated")
                callNativeOnReceiveResponse(requestId, connectError, "{}", "")
                TelemetryErrorReporter.reportNetworkError(apiUrl, method, connectError, null, "npRequester was already terminated", decideSeverity(apiGroup, path, method, connectError))
            }
        } catch (exception: Exception) {
            // On this exception path, the report and the native callback run on a new thread
            // rather than on the dispatcher thread.
            Thread {
                Logger.logException(exception)
                callNativeOnReceiveResponse(requestId, connectError, "{}", "")
                TelemetryErrorReporter.reportNetworkError(apiUrl, method, connectError, null, exception.message ?: "", decideSeverity(apiGroup, path, method, connectError))
            }.start()
        }
    }

    fun abortRequest() {
    }

    fun sendRequest(requestId: Long, apiGroup: String, path: String, method: String, requestHeader: String, requestBody: String?) {
        // Returns at once; the request is built later on the dispatcher thread, and the result
        // arrives through the native callback.
        launch {
            sendRequestInternal(requestId, apiGroup, path, method, requestHeader, requestBody)
        }
    }
}
