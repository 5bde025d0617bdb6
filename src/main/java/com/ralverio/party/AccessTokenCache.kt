package com.ralverio.party

import com.google.gson.Gson
import com.ralverio.party.LogUtil as Logger
import com.ralverio.party.core.PartyErrorCode as ErrorCode
import com.ralverio.party.core.PartyException
import java.util.concurrent.TimeUnit

// AccessTokenCache class caches access token value and expiry period of it.
class AccessTokenCache {
    private var accessToken: String = ""
    private var expiryDate: Long = 0
    private var requestCounter: Int = 0
    private val requesters = mutableMapOf<Int, AccessTokenRequester>()

    // AccessTokenRequester provides a method for atomically request and receive JS side access token.
    // It is created in requestToken, and its method, waitJSResponse, is invoked in a same call.
    // After host receives json from JS, it also invokes handleResponse, which invokes setJSResponse of this class.
    private class AccessTokenRequester {
        val lock = Object()
        var response: String = ""
        var received: Boolean = false

        fun setJSResponse(resp: String) {
            synchronized(lock) {
                response = resp
                received = true
                lock.notify()
            }
        }

        fun waitJSResponse(): String {
            var returnVal: String;
            synchronized(lock) {
                while (!received) {
                    lock.wait()
                }
                // An empty token from JS is turned into INTERNAL_ERROR instead of being returned
                // as "".
                if ("" != response) {
                    returnVal = response
                }
                else {
                    throw PartyException(ErrorCode.INTERNAL_ERROR)
                }
            }
            return returnVal
        }
    }

    // Save the token and its expiration date.
    @JvmName("updateToken")
    fun updateToken(accesToken: String, expirationDate: Long) {
        Logger.d("expiryDate:$expirationDate")
        synchronized (this) {
            accessToken = accesToken
            expiryDate = expirationDate
        }
    }

    // Clear any saved value.
    @JvmName("clear")
    fun clear() {
        Logger.d("in")
        synchronized (this) {
            accessToken = ""
            expiryDate = 0
        }
    }

    // When host receives a JSON from JS SDK to request getting access token from host, this function is invoked.
    // This function simply converts the JSON string to Request class, fills its member.
    @JvmName("handleRequest")
    fun handleRequest(requestJson: String): String {
        Logger.d(requestJson)
        val request = Gson().fromJson(requestJson, Request::class.java)
        // Replies with whatever is cached, without checking expiry, and echoes queryId and
        // nativeRequestId back.
        val response = Response(queryId = request.queryId, nativeRequestId = request.nativeRequestId, accessToken = accessToken, expiryDate = expiryDate)
        return Gson().toJson(response)
    }

    // getCachedToken returns saved token if that token hasn't expired yet.
    @JvmName("getCachedToken")
    fun getCachedToken(): String? {
        var cachedToken: String? = null
        val currentDate = System.currentTimeMillis()
        synchronized (this) {
            // expiryDate is in epoch milliseconds. For example, an expiry 600000 ms ahead logs 10
            // min. After clear() it is 0, so this always misses.
            val remaining: Long = expiryDate - currentDate
            if (remaining > 0) {
                Logger.d("Cache hit. Remaining ${TimeUnit.MILLISECONDS.toMinutes(remaining)} [min]")
                cachedToken = accessToken
            }
            else {
                Logger.d("Cache miss.")
            }
        }
        return cachedToken
    }

    // handleResponse is called when the host receives JSON response about access token from JS side.
    // AccessTokenCache keeps track of the result, and after that, it invokes setJSResponse method of the Requester object,
    // which is in waiting state in requestToken method.
    @JvmName("handleResponse")
    fun handleResponse(responseJson: String) {
        Logger.d("in")
        val response = Gson().fromJson(responseJson, Response::class.java)
        synchronized (this) {
            accessToken = response.accessToken
            expiryDate = response.expiryDate
            // The waiter receives the token just stored. The entry is removed, so each id is
            // answered once. A response with an unknown id still updates the cache.
            requesters[response.queryId]?.setJSResponse(accessToken)
            requesters.remove(response.queryId)
        }
    }

    // requestToken adds a new AccessTokenRequester to the map. And it calls callback function to send a JSON request to JS side.
    // After that, call Requester.waitJSResponse waiting response.
    // Once JS side responds, handleResponse is called and Requester.setJSResponse sets the result to the requester.
    @JvmName("requestToken")
    fun requestToken(callback: (json:String) -> Unit): String {
        Logger.d("in")
        val requester = AccessTokenRequester()
        synchronized (this) {
            requestCounter++
            val id = requestCounter
            // The counter wraps around after reaching Int.MAX_VALUE; the current id is still used.
            if (Int.MAX_VALUE == requestCounter) {
                // The next id after Int.MAX_VALUE is 1, so ids stay positive and never reach 0.
                requestCounter = 0
            }
            // Registered before the callback sends the request, so a response for this id always
            // finds its requester.
            requesters[id] = requester
            val request = Request(queryId = id, wantList = arrayListOf("accessToken"))
            val requestJson = Gson().toJson(request)
            Logger.d("requestJson = $requestJson")
            callback(requestJson)
        }
        // Waits outside the cache lock, because handleResponse must take that lock to deliver the
        // token; waiting while holding it would block the response.
        return requester.waitJSResponse()
    }


    data class Response(
        val queryId:Int = 0,
        var nativeRequestId:Int = 0,
        var accessToken:String = "",
        var expiryDate:Long = 0,
        var error:Boolean = false
    )

    data class Request(
        var queryId:Int,
        val nativeRequestId:Int = 0,
        var wantList:ArrayList<String>
    )
}
