/*
 * Loads the miranda_notification native library and initializes it during construction, unless
 * loadsNativeLibrary is false. Each received notification JSON is relayed to the observer on a
 * coroutine launched in this scope. With the default single-thread executor, observer callbacks
 * run one at a time in the order they are dispatched.
 */
package com.ralverio.party.notification

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

class NativeNotification(
    private val observerNative: NativeNotificationObserver,
    private val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    loadsNativeLibrary: Boolean = true
) : CoroutineScope {
    val lock = Any()

    init {
        if (loadsNativeLibrary) {
            System.loadLibrary("miranda_notification")
            callNativeInitialize()
        }
    }

    override val coroutineContext: CoroutineContext
        get() = dispatcher

    private fun callNativeInitialize() = nativeInitialize()

    external fun nativeInitialize(): Long

    fun onReceiveNotification(json: String) {
        this.launch() {
            observerNative.onReceiveNotification(json)
        }
    }
}
