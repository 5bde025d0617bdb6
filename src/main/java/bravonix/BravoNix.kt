/*
 * Wraps the shared SocketManager push connection in one process-wide object that starts, stops and
 * keeps alive a session and reports connection errors to telemetry. Callers first call
 * initialize(context, emitter) to record app details; the SocketManager itself is set up only on
 * the first connection attempt. startConnection and disconnect publish CompletableDeferred values
 * in pendingConnection and pendingStop under lock, and the actions that connectWebSocket installs
 * on CallbackHandler complete them when the socket reports connected, failed or disconnected.
 * Transaction requests such as keepAlive pair a generated tranId with a callback that the server's
 * reply or a ten-second timeout resolves, and every status change is forwarded to the registered
 * listeners.
 */
package bravonix

import android.content.Context
import android.os.Build
import app.device.AppInfo
import com.ralverio.bravonix.BravoNixListener
import com.ralverio.telemetry.NativeTelemetryEventEmitter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import push.notification.ConnectionCallback
import push.notification.ConnectionException
import push.notification.ConnectionListener
import push.notification.ConnectionMode
import push.notification.ConnectionOptions
import push.notification.ProxyState
import push.notification.SocketManager
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.timer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Extends ConnectionListener so that the private initialize can subscribe this object itself to
 * SocketManager, which routes incoming messages to onReceiveMessage and on to every listener.
 */
object BravoNix : ConnectionListener() {
    private object Log {
        private val TAG = "BravoNix"
        fun info(message: String) {
        }
        fun error(message: String) {
        }
    }

    // Timeout milli secs
    private val timeoutMillis = TimeUnit.SECONDS.toMillis(10)

    // The connection future to wait for the result. Use 'lock' object to synchronize.
    private var pendingConnection: CompletableDeferred<Unit>? = null

    // The stopping future to wait for the result. Use 'lock' object to synchronize.
    private var pendingStop: CompletableDeferred<Unit>? = null

    // True when the instance is already initialized.
    private var initialized = false

    // Generator of the transaction IDs.
    private var tranCounter = 0

    // The target receiving Telemetry request.
    private var telemetryEmitter: NativeTelemetryEventEmitter? = null

    // Timer for checking session timeout.
    private var sessionTimer: Timer? = null

    // The running mode to when the auto-reconnection is on.
    private var runningMode = RunningMode.IDLE

    // The state suggesting whether Push Cluster is in started or stopped.
    @Volatile private var started = false

    // The version of the application.
    private var appVersion = ""

    // The account ID of current user.
    private var currentAccountId = ""

    // Synchronize purpose.
    private val lock = Object()

    // Will be called when network status or session status is changed.
    private val listeners = LinkedHashSet<BravoNixListener>()

    // Data structure to contain config calllbacks.
    private val callbacks: CallbackHandler = CallbackHandler().apply {
        // Every onConnected, onConnectionFailed and onError call runs this reset action first, so
        // listeners hear of a status change before the installed action runs.
        setResetAction { notifyConnectionStatusChanged() }
    }

    // Coordinator for managing connection state transitions
    private val transitionCoordinator: TransitionCoordinator by lazy {
        // Built lazily on first use, and only by waitForTransition. The lambdas give the
        // coordinator live views of this object: isIdle reads connectionState 0 at call time, and
        // isStarted reads the volatile started flag.
        TransitionCoordinator(
            isIdle = { connectionState == 0 },
            isStarted = { started },
            stop = { stop() },
            startConnection = { startConnection(currentAccountId) },
            notifySessionStarted = { notifyConnectionStatusChanged() },
            createConnectResult = { success, errorCode, errorMessage ->
                createConnectResult(success, errorCode, errorMessage)
            }
        )
    }

    /**
     * Indicates what the current connection is used for.
     */
    enum class RunningMode {
        /**
         * In IDLE the session timer is never started, and errors without an explicit severity are
         * reported as "normal"; in PARTY they are reported as "major".
         */
        IDLE,
        PARTY,
    }

    /**
     * Receives the connection events of the socket and dispatches them to the registered actions.
     */
    class CallbackHandler : ConnectionCallback {

        /**
         * Marked volatile because connectWebSocket swaps these actions in and out, and the thread
         * that next invokes one must see the latest lambda.
         */
        @Volatile
        private var onConnectedAction: () -> Unit = { }

        fun setOnConnectedAction(action: () -> Unit) {
            onConnectedAction = action
        }

        @Volatile
        private var onFailedAction: (Throwable) -> Unit = { }

        fun setOnFailedAction(action: (Throwable) -> Unit) {
            onFailedAction = action
        }

        @Volatile
        private var onDisconnectedAction: (Throwable?) -> Unit = { }

        fun setOnDisconnectedAction(action: (Throwable?) -> Unit) {
            onDisconnectedAction = action
        }

        @Volatile
        private var resetAction: () -> Unit = { }

        fun setResetAction(action: () -> Unit) {
            resetAction = action
        }

        /**
         * Maps each transaction ID to its reply callback and the TimerTask that fires that
         * callback with -1 after timeoutMillis. Access is synchronized on this handler.
         */
        private val pendingCallbacks = mutableMapOf<String, Pair<(Int) -> Unit, TimerTask>>()

        /**
         * Order matters here: listeners are notified first, then any pending connection deferred
         * is completed, and only then is the user status set, which needs currentAccountId.
         */
        override fun onConnected() {
            Log.info("onConnected called.")
            resetAction()
            onConnectedAction()
            changeUserStatus() // set user status to ACTIVE.
        }

        override fun onConnectionFailed(error: Throwable) {
            Log.info("onConnectionFailed called. $error")
            resetAction()
            onFailedAction(error)
        }

        /**
         * Each call creates its own Timer. Whichever comes first, the server reply or the 10,000
         * ms timeout, invokes the callback; the other then finds no entry in pendingCallbacks and
         * does nothing.
         */
        fun setCallback(tranId: String, callback: (Int) -> Unit) {
            Log.info("setCallback in. tranId:$tranId")
            // start timeout
            val timer = Timer()
            val timeoutTask = object : TimerTask() {
                override fun run() {
                    Log.info("timeout. tranId: $tranId")
                    invokeCallback(tranId, -1)
                }
            }
            timer.schedule(timeoutTask, timeoutMillis)

            synchronized(this) {
                pendingCallbacks[tranId] = Pair(callback, timeoutTask)
            }
        }

        /**
         * Both this method and onDisconnected treat the event as the reply to a transaction and
         * hand returnCode to the callback stored for tranId. A null or unknown tranId matches no
         * entry, so nothing is invoked.
         */
        override fun onReconnecting(retryInterval: Int, tranId: String?, returnCode: Int) {
            Log.info("onChangeUserStatus called. tranId:$tranId, returnCode:$returnCode")
            invokeCallback(tranId, returnCode)
        }

        override fun onDisconnected(retryInterval: Int, tranId: String?, returnCode: Int) {
            Log.info("onChangeKeepAliveStatusType called. tranId:$tranId, returnCode:$returnCode")
            invokeCallback(tranId, returnCode)
        }

        /**
         * This is the path that reaches the disconnected action that connectWebSocket installed,
         * which separates a requested stop from an unexpected drop.
         */
        override fun onError(error: Throwable?) {
            Log.info("onDisconnected called. $error")
            resetAction()
            onDisconnectedAction(error)
        }

        /**
         * Retries are allowed only while started is true. stop() clears started before it calls
         * disconnect, so a requested stop is not followed by a reconnect.
         */
        override fun shouldRetry(statusCode: Int, error: Throwable?): Boolean {
            Log.info("shouldTryReconnect called. statusCode: $statusCode, error: $error")
            return started
        }

        /**
         * Removing the entry under the lock makes the callback run at most once per tranId. The
         * callback itself runs outside the lock, so it can register new transactions without
         * blocking.
         */
        private fun invokeCallback(tranId: String?, returnCode: Int) {
            val callback: ((Int) -> Unit)?
            synchronized(this) {
                val pair = pendingCallbacks.remove(tranId)
                if (pair != null) {
                    // cancel timeout task
                    pair.second.cancel()
                    callback = pair.first
                } else callback = null
            }
            callback?.invoke(returnCode)
        }
    }

    /**
     * Gets connection state of Push Cluster.
     * @return the connection state.
     */
    val connectionState: Int
        get() = SocketManager.getInstance().connectionStatus

    /**
     * Gets connection state name of Push Cluster.
     * @return the connection state name.
     */
    val connectionStateName: String
        get() = when (connectionState) {
            0 -> "disconnected"
            1 -> "connected"
            2 -> "disconnecting"
            3 -> "connecting"
            else -> "unknown"
        }

    /**
     * Initializes Push Cluster.
     * The actual initialize will be performed on the first connection trial.
     * @param context the current application context.
     * @param nativeTelemetryEventEmitter Telemetryのレポート機能
     */
    fun initialize(context: Context, nativeTelemetryEventEmitter: NativeTelemetryEventEmitter) {
        // Records only the app version, the app label and the telemetry emitter. The socket is not
        // touched here, so this must run before the first connection for ConnectionOptions to
        // carry the version.
        val app = AppInfo(context)
        appVersion = app.versionName
        TelemetryConfig.setAppVersion(appVersion)
        TelemetryConfig.setAppName(context.applicationInfo.loadLabel(context.packageManager).toString())
        telemetryEmitter = nativeTelemetryEventEmitter
    }

    /**
     * Guarded by initialized, so SocketManager is set up and subscribed once per process, on the
     * first connectWebSocket.
     */
    private fun initialize() {
        if (initialized) {
            return
        }

        val osVersion = Build.VERSION.RELEASE
        Log.info("appVersion: $appVersion, osVersion: $osVersion")

        // The options pass the TelemetryConfig class, which initialize(context, emitter) has
        // already filled, together with the app and OS versions, and open in ConnectionMode.IDLE.
        val options =
            ConnectionOptions(
                TelemetryConfig::class.java,
                appVersion,
                osVersion,
                30000,
                ConnectionMode.IDLE,
            )
        SocketManager.getInstance().initialize(options)

        // Subscribes this object with an empty list, which makes it the receiver of
        // onReceiveMessage.
        SocketManager.getInstance()
            .subscribe(
                listOf(),
                this,
            )
        initialized = true
    }

    /**
     * Listeners live in a LinkedHashSet, so adding the same listener twice returns false, and
     * notifications go out in the order the listeners were added.
     */
    fun addListener(listener: BravoNixListener): Boolean {
        return listeners.add(listener)
    }

    fun removeListener(listener: BravoNixListener): Boolean {
        return listeners.remove(listener)
    }

    fun setKeepAliveInterval(value: Int) {
        TelemetryConfig.setKeepAliveInterval(value)
    }

    /**
     * Sets running mode. When the session is timeout, the flag is checked.
     * Default is 'idling'.
     * @param runningMode set RunningMode.PARTY if connecting.
     */
    fun setRunningMode(runningMode: RunningMode) {
        Log.info("runningMode = $runningMode")
        // Setting the same mode again returns early. Switching to IDLE stops any running session
        // timer. Switching to PARTY starts nothing right away; the timer starts only when an
        // unexpected disconnect happens.
        if (this.runningMode == runningMode) {
            return
        }
        this.runningMode = runningMode
        when (runningMode) {
            RunningMode.PARTY -> {}
            RunningMode.IDLE -> stopSessionTimer()
        }
    }

    fun createConnectResult(success: Boolean, errorCode: String?, errorMessage: String?): ConnectResult {
        return ConnectResult(success, errorCode, errorMessage)
    }

    /**
     * Starts a connection after waiting for any ongoing state transition.
     */
    suspend fun startConnectionAwait(accountId: String) {
        // The public entry point. It always waits for the coordinator's transition before it reads
        // the connection state.
        startConnection(accountId, true)
    }

    override fun onReceiveMessage(message: String) {
        listeners.forEach { it.onWebSocketMessageReceived(message) }
    }

    /**
     * Starts a new session timer when current realtime session will be terminated by server.
     */
    private fun startSessionTimer() {
        // In IDLE mode no timer is started, and only one timer exists at a time because a running
        // one is left alone.
        if (runningMode == RunningMode.IDLE) {
            return
        }
        if (sessionTimer == null) {
            // The proxyState value, converted to Long, is used as milliseconds for both the
            // initial delay and the period.
            val serverPresenceTimeout = SocketManager.getInstance().proxyState.toLong()
            Log.info("start SessionTimeoutTimer. serverPresenceTimeout = $serverPresenceTimeout")
            sessionTimer =
                timer(initialDelay = serverPresenceTimeout, period = serverPresenceTimeout) {
                    // The task cancels its own timer on the first run, so despite the period it
                    // fires once, tells listeners the session expired, and clears the reference so
                    // a later drop can start a new timer.
                    cancel()
                    Log.info("session timeout")
                    listeners.forEach { it.onSessionTimeoutTimerExpired() }
                    sessionTimer = null
                }
        }
    }

    /**
     * Stops the session timer.
     */
    private fun stopSessionTimer() {
        // Does nothing when no timer is running. It is called on reconnect, on disconnect and when
        // the mode switches to IDLE.
        sessionTimer?.apply {
            cancel()
            Log.info("SessionTimeoutTimer is stopped.")
            sessionTimer = null
        }
    }
    /**
     * Starts a connection to the Push Cluster.
     * @param accountId The account ID.
     *                              This is informed later.
     * @param awaitTransition If true, waits for any ongoing state transition before starting
     */
    private suspend fun startConnection(accountId: String, awaitTransition: Boolean = false) {
        // started is set to true before the state is checked, so shouldRetry permits reconnects
        // even while this call is still waiting.
        if (awaitTransition) {
            waitForTransition()
        }
        Log.info("connectionState: $connectionState")
        currentAccountId = accountId
        started = true
        val p =
            synchronized(lock) {
                pendingConnection
            }
        // If an attempt is already in flight, this call joins it by awaiting the same deferred.
        // Otherwise it acts on the current state: it waits out state 3 or 2, does nothing for 1,
        // and for 0 or an unknown state opens a new connection.
        if (p == null) {
            when (connectionState) {
                // While connecting, it polls until the state leaves 3. Anything other than
                // connected afterwards, for example 3 to 0 after a failure, becomes
                // INVALID_SEQUENCE.
                3 -> { // connecting
                    waitStatusChangesFrom(3)
                    if (connectionState != 1) { // not connected
                        throw BravoNixException(
                            BravoNixErrorCode.INVALID_SEQUENCE,
                            "start during connecting",
                        )
                    }
                }
                // After a disconnect finishes (2 to 0), the method calls itself again to start
                // fresh. It waits again for the transition if the caller asked for that, and it
                // passes the same flag through.
                2 -> { // disconnecting
                    waitStatusChangesFrom(2)
                    when {
                        connectionState == 0 -> { // disconnected
                            if (awaitTransition) {
                                waitForTransition()
                            }
                            startConnection(accountId, awaitTransition)
                        }
                        connectionState == 1 -> {
                            // connected: noop
                        }
                        else -> {
                            throw BravoNixException(
                                BravoNixErrorCode.INVALID_SEQUENCE,
                                "start during disconnecting",
                            )
                        }
                    }
                }
                1 -> {
                    // connected: noop
                }
                else -> {
                    // connectWebSocket will set pendingConnection, so pendingConnection may non-null
                    connectWebSocket()
                }
            }
        } else {
            // Rethrows the failure or CancellationException that the in-flight attempt ends with,
            // so every joined caller sees the same outcome.
            p.await()
        }
    }

    private suspend fun connectWebSocket() {
        // The deferred is published before initialize runs, so a concurrent startConnection or
        // stop can see it and join or cancel it.
        val newPendingConnection = CompletableDeferred<Unit>()
        synchronized(lock) {
            pendingConnection = newPendingConnection
        }
        val p = newPendingConnection
        try {
            initialize()
            callbacks.apply {
                setOnConnectedAction {
                    // complete returns true only for the first outcome, so a late or repeated
                    // event cannot run this cleanup twice. pendingConnection is cleared only if it
                    // still holds this attempt, because a newer one may have replaced it.
                    if (p.complete(Unit)) {
                        synchronized(lock) {
                            if (pendingConnection == p) {
                                pendingConnection = null
                            }
                        }
                        // Resetting both actions to no-ops detaches them from the finished
                        // deferred, so later reconnect events do not touch it.
                        setOnConnectedAction { }
                        setOnFailedAction { }
                    }
                }
                setOnFailedAction {
                    if (p.completeExceptionally(it)) {
                        synchronized(lock) {
                            if (pendingConnection == p) {
                                pendingConnection = null
                            }
                        }
                        setOnConnectedAction { }
                        setOnFailedAction { }
                        // The error message is sanitized with omitSslDetails. For a
                        // ConnectionException the status and error codes are appended, for example
                        // "x, statusCode=401, errorCode=7".
                        var message = omitSslDetails(it.message)
                        if (it is ConnectionException) {
                            message =
                                message +
                                ", statusCode=" +
                                it.statusCode +
                                ", errorCode=" +
                                it.errorCode
                        }
                        reportError("Connection failed: $message")
                    }
                }
                setOnDisconnectedAction {
                    val q: CompletableDeferred<Unit>?
                    synchronized(lock) {
                        q = pendingStop
                        pendingStop = null
                    }
                    // A non-null pendingStop means disconnect() asked for this. The stop is
                    // claimed and cleared, any connect still waiting is cancelled, the actions are
                    // detached, and the disconnect() callers are woken.
                    if (q != null) {
                        val r: CompletableDeferred<Unit>?
                        synchronized(lock) {
                            r = pendingConnection
                            pendingConnection = null
                        }
                        if (r != null) {
                            // stop() is called before connected
                            // 接続完了を待っていたら中止する
                            r.completeExceptionally(
                                CancellationException("Push Cluster connection stopped"),
                            )
                        }
                        setOnConnectedAction { }
                        setOnFailedAction { }
                        q.complete(Unit)
                    } else {
                        // With no stop pending, the drop was unexpected. It is reported with the
                        // severity forced to "normal", whatever the running mode.
                        reportError(
                            "Disconnected: " + omitSslDetails(it?.message),
                            null,
                            "normal",
                        )
                        // The session timer starts only in PARTY mode. The replacement connected
                        // action stops it if the socket reconnects before it expires.
                        startSessionTimer()
                        // Restore on connected action for reconnection
                        setOnConnectedAction {
                            Log.info("reconnected.")
                            stopSessionTimer()
                        }
                    }
                }
            }
            // From here on, the socket's events flow through callbacks into the actions above, and
            // listeners are told the status may have changed.
            SocketManager.getInstance().setCallback(callbacks)
            notifyConnectionStatusChanged()
        } catch (e: Exception) {
            // If setup throws, the attempt is unpublished and failed with that exception. Joined
            // callers then wake, and so does the p.await below.
            synchronized(lock) {
                if (pendingConnection == p) {
                    pendingConnection = null
                }
            }
            Log.error(e.toString())
            notifyConnectionStatusChanged()
            p.completeExceptionally(e) // wake new connection
        }
        // Suspends until an installed action, stop(), or the catch block completes this attempt.
        p.await() // wait for new connection completed
    }

    /**
     * Stops a connection to the Push Cluster.
     *
     * @throws BravoNixException when initialize() is not performed (invalid sequence).
     */
    suspend fun stop() {
        // Before the socket has been set up there is nothing to stop, but started is still cleared
        // so that no later retry is allowed.
        if (!initialized) {
            started = false
            throw BravoNixException(
                BravoNixErrorCode.INVALID_SEQUENCE,
                "BravoNix is not initialized",
            )
        }
        Log.info("connectionState: $connectionState")
        when (connectionState) {
            // Nothing is connected, but a start may still be pending. Its waiters are failed with
            // CancellationException instead of being left suspended.
            0 -> { // disconnected
                started = false
                var p: CompletableDeferred<Unit>?
                synchronized(lock) {
                    p = pendingConnection
                    pendingConnection = null
                }
                if (p != null) {
                    // stop() is called before connected
                    // 接続完了を待っていたら中止する
                    p.completeExceptionally(
                        CancellationException("Push Cluster connection stopped"),
                    )
                }
                notifyConnectionStatusChanged()
            }
            // started is cleared before disconnect so that shouldRetry refuses reconnects during
            // the shutdown.
            3 -> { // connecting
                // Requested stopping.
                started = false
                disconnect()
            }
            // This polls until the state leaves 2. If the disconnect does not end in 0 within the
            // polling window, it throws INVALID_SEQUENCE and leaves started unchanged.
            2 -> { // disconnecting
                waitStatusChangesFrom(2)
                if (connectionState != 0) {
                    throw BravoNixException(
                        BravoNixErrorCode.INVALID_SEQUENCE,
                        "unexpected connectionState " + connectionState,
                    )
                }
                started = false
            }
            else -> {
                // Covers the connected state 1 and any unknown code.
                started = false
                disconnect()
            }
        }
    }

    private fun reportError(
        errorMessage: String,
        code: Int? = null,
        severityArg: String? = null,
    ) {
        val str = "$errorMessage, runningMode:$runningMode"
        // A code of -1 (timeout) or null is left out of psnErrorCode. An explicit severity wins;
        // otherwise code 0 gives "info", and any other code gives "normal" in IDLE or "major" in
        // PARTY. For example, (msg, -1) in PARTY sends severity "major" and no psnErrorCode.
        val ec = if (code == null || code == -1) null else code
        // On ERROR column, -1 should be omitted and "info" should set on OK 0, otherwise "normal" on IDLE mode, "major" other.
        val se =
            severityArg ?: if (code != null && code == 0) {
                "info"
            } else {
                if (runningMode == RunningMode.IDLE) {
                    "normal"
                } else {
                    "major"
                }
            }
        // Nothing is sent until initialize(context, emitter) has stored an emitter. testCaseId is
        // the current local time, formatted to the second.
        telemetryEmitter?.also {
            val testCaseId = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
            it.sendNetworkError(
                buildMap<String, Any> {
                    put("apiUrl", "pushcl")
                    put("httpRequestMethod", "")
                    put("httpErrorCode", 0)
                    put("errorType", "Connectivity")
                    put("errorMessage", str)
                    put("severity", se)
                    put("mobileFeatureArea", "core")
                    put("testCaseId", testCaseId)
                    if (ec != null) put("psnErrorCode", ec.toString())
                },
            )
        }
    }

    private fun describeApiResult(
        name: String,
        returnCode: Int,
    ): String {
        // For example, ("changeUserStatus", -1) gives "changeUserStatus failed by timeout", and
        // ("changeUserStatus", 5) gives "changeUserStatus failed with errorCode". The numeric code
        // travels separately through reportError.
        return if (returnCode == 0) {
            "$name succeeded"
        } else {
            val err = if (returnCode == -1) "by timeout" else "with errorCode"
            "$name failed $err"
        }
    }

    private fun notifyConnectionStatusChanged() {
        listeners.forEach { it.onConnectionStatusChanged() }
    }

    /**
     * Replaces a part of the 'ssl=00000000:' with 'ssl=omitted:'.
     */
    private fun omitSslDetails(message: String?): String {
        // A null message becomes the text "null" through toString. The character class 0-z spans
        // digits, upper and lower case letters and a few punctuation marks.
        return message.toString().replace("ssl=[0-z]+:".toRegex(), "ssl=omitted:")
    }

    /**
     * Change the keep alive status.
     */
    suspend fun keepAlive(keepAliveStatusType: ConnectionMode) =
        suspendCoroutine<Unit> { cont ->
            Log.info("keepAliveStatusType: $keepAliveStatusType")
            // Any exception from building the ID or sending the request resumes the coroutine with
            // that exception. Otherwise it stays suspended until the reply or the 10-second
            // timeout invokes the callback.
            try {
                val tranId = nextTranId()
                SocketManager.getInstance().setChannel(keepAliveStatusType, tranId)
                // Unlike changeUserStatus, every result is reported, and success goes out with
                // severity "info".
                callbacks.setCallback(tranId) { returnCode: Int ->
                    Log.info("returnCode: $returnCode")
                    val msg = describeApiResult("changeKeepAliveStatusType", returnCode)
                    reportError(msg, returnCode)
                    // The callback runs at most once, so the continuation is resumed only once. A
                    // timeout arrives as -1 and becomes a NETWORK BravoNixException.
                    if (returnCode == 0) {
                        cont.resume(Unit)
                    } else {
                        cont.resumeWithException(
                            BravoNixException(BravoNixErrorCode.NETWORK, msg),
                        )
                    }
                }
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }

    /**
     * Change the user status.
     */
    private fun changeUserStatus() {
        // With no account ID from startConnection, no session request is sent.
        if (currentAccountId.isEmpty()) {
            return
        }
        try {
            val tranId = nextTranId()
            SocketManager.getInstance()
                .setSession(currentAccountId, ProxyState.ACTIVE, tranId)
            // Fire-and-forget: only non-zero results, including the -1 timeout, are reported.
            // Exceptions are logged and never propagate into onConnected.
            callbacks.setCallback(tranId) { returnCode: Int ->
                Log.info("returnCode: $returnCode")
                if (returnCode != 0) {
                    val msg = describeApiResult("changeUserStatus", returnCode)
                    reportError(msg, returnCode)
                }
            }
        } catch (e: Exception) {
            Log.info("WARNING: " + e.message)
        }
    }

    /**
     * Returns the counter's value before the increment, so IDs go "0", "1", "2" and so on.
     */
    private fun nextTranId() = (tranCounter++).toString()

    /**
     * Disconnects Push Cluster connection.
     */
    suspend fun disconnect() {
        stopSessionTimer()

        // Single-flight: concurrent callers share one pendingStop, and only the caller that
        // created it asks SocketManager to disconnect.
        val (future, isNewStop) =
            synchronized(lock) {
                val p = pendingStop
                if (p != null) {
                    Pair(p, false)
                } else {
                    val newStop = CompletableDeferred<Unit>()
                    pendingStop = newStop
                    Pair(newStop, true)
                }
            }
        if (isNewStop) {
            try {
                // The future is completed later by the disconnected action in connectWebSocket, or
                // by stop() paths that clear pendingStop.
                SocketManager.getInstance().disconnect()
                notifyConnectionStatusChanged()
            } catch (e: Exception) {
                // On failure the stop is unpublished only if it is still the current one, and then
                // failed so that every waiter wakes with the exception.
                synchronized(lock) {
                    if (pendingStop == future) {
                        pendingStop = null
                    }
                }
                Log.error(e.toString())
                notifyConnectionStatusChanged()
                future.completeExceptionally(e) // wake waiters
            }
        }
        // Every caller, new or joined, suspends here until the shared stop completes or fails.
        future.await() // wait for stop completed
    }

    /**
     * Waits for the connectionState changing from specified state.
     * @param connectionStateToExit Specify current state.
     */
    private suspend fun waitStatusChangesFrom(connectionStateToExit: Int) {
        // The range 0..300 gives up to 301 checks 100 ms apart, about 30 seconds. The method
        // returns silently on timeout, so callers re-read connectionState to decide.
        for (i in 0..300) {
            if (connectionState != connectionStateToExit) {
                break
            }
            delay(100)
        }
        Log.info("connectionState before:" + connectionStateToExit + ", after:" + connectionState)
        // Listeners are notified whether or not the state actually changed.
        notifyConnectionStatusChanged()
    }

    /**
     * Waits for any ongoing connection state transition to complete.
     * This should be called before initiating a new connection-related operation
     * to ensure proper sequencing.
     */
    private suspend fun waitForTransition() {
        // Suspends until the lazily built coordinator reports that its transition is over.
        transitionCoordinator.awaitTransition()
    }

}
