/*
 * Keeps one push-notification WebSocket connection alive and reconnects it after failures. start()
 * waits out a retry delay, asks an HTTP address resolver for the server host and keep-alive and
 * retry settings, and then opens a WebSocket through a proxy class named in ConnectionOptions,
 * with a bearer token and protocol headers. A StateMachine holds the DISCONNECT, CONNECTING,
 * CONNECT and DISCONNECTING states; each change is copied into connectionState and passed on to
 * registered property listeners. One single-thread scheduler runs the retry timer, the periodic
 * keep-alive and the pong timeout, so these tasks never overlap one another. Errors pass through
 * handleFailure into handleDisconnect, which either schedules another attempt with a randomized,
 * doubling backoff or closes the proxy. ProxyEventListener turns proxy callbacks into these
 * transitions and forwards data and control replies to the ProxyListener.
 */
package push.notification;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import config.ClientFactory;
import config.ConfigProvider;
import config.ResolverInterceptor;
import config.ResolverRequest;
import config.TokenProvider;
import request.Request;
import request.RequestClient;
import request.Response;

/**
 * Implements PropertyChangeListener so that the constructor can register this instance on its own
 * StateMachine and mirror every state change.
 */
public class PushNotificationSocket extends ConnectionBase
    implements PropertyChangeListener {

    private static final String TAG = "g";

    /**
     * Supplies the retry cap, the default keep-alive mode, the proxy class and the version
     * strings, which are read in the constructor and in connectWebSocket.
     */
    private ConnectionOptions config;
    /**
     * Built on the first address request and then reused for every later attempt, so the domain
     * and address map captured then stay in effect for its lifetime.
     */
    private RequestClient httpClient;
    /**
     * Current WebSocket proxy; connectWebSocket replaces it and closeWithStatus clears it, and the
     * connect and close paths hold this object's lock while touching it.
     */
    private WebSocketProxy socketProxy = null;
    private TransportListener proxyListener;
    /**
     * The single ProxyListener; a new registration replaces the old one, and every callback site
     * checks it for null before use.
     */
    private ProxyListener listener;
    private StateMachine stateMachine;
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Milliseconds between keep-alive pings; the server address reply or a 1007 reply overwrites
     * this default, and a value of 0 or less disables pinging.
     */
    private int keepAliveInterval = 10000;
    /**
     * Milliseconds to wait for a pong after a ping before the socket is closed with the
     * pong-timeout code.
     */
    private int keepAliveTimeout = 20000;
    /**
     * Window in milliseconds, counted from retryStartTime, during which a new connection is still
     * announced as a reconnection.
     */
    private int serverPresenceTimeout = 30000;

    /**
     * Runs the retry, keep-alive and pong-timeout tasks one at a time on a single thread, so a
     * cancel issued from one of those tasks cannot race another of them.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Null until a server address reply has been parsed; connectWebSocket fails with
     * MalformedURLException while it is null.
     */
    private String serverUrl;

    /**
     * Copy of the StateMachine state kept for getConnectionState and for property change events;
     * only setConnectionState writes it.
     */
    private ConnectionState connectionState;

    /**
     * Mode from ConnectionOptions; start() copies it into keepAliveStatusType, and a successful
     * 1007 reply later replaces the current mode.
     */
    private ConnectionMode defaultKeepAliveStatusType;
    private ConnectionMode keepAliveStatusType;
    private String protocolVersion;
    /**
     * Wire code derived from keepAliveStatusType by determineProperties, sent both as a form field
     * and as a WebSocket header.
     */
    private String keepAliveStatusCode;

    /**
     * Each timer field is null whenever no task is scheduled, because every cancel method nulls
     * it; sendKeepAlive and startKeepAliveTimeout depend on this.
     */
    private ScheduledFuture<?> keepAliveIntervalTimer = null;
    private ScheduledFuture<?> keepAliveTimeoutTimer = null;

    private Runnable keepAliveTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            PushNotificationSocket.this.onKeepAliveTimeout();
        }
    };

    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            PushNotificationSocket.this.sendKeepAlive();
        }
    };

    /**
     * Exponent for the backoff in computeRetryDelay; incrementRetryCount raises it and onOpen
     * resets it to 0.
     */
    private int retryCount = 0;
    /**
     * Time of the first retry in the current outage, or 0 when no retry is under way;
     * connectWebSocket compares it with serverPresenceTimeout.
     */
    private long retryStartTime = 0;
    /**
     * Time of the last disconnect; computeRemainingDelay subtracts the time elapsed since then
     * from the next retry delay.
     */
    private long lastDisconnectTime = 0;
    private int retryDelay;
    /**
     * Bounds in milliseconds of the random base delay, defaulting to 120000 and 180000; server
     * replies and handshake headers replace them with seconds times 1000.
     */
    private int retryIntervalMax;
    private int retryIntervalMin;
    /**
     * Cap on any retry delay, taken from ConnectionOptions.getTimeout(); a value of 0 or less
     * means no cap.
     */
    private int maxRetryDelay;
    private Random random;
    /**
     * Sent in the reconnection header; it is set when handleDisconnect schedules a retry and
     * cleared by start() or once the presence window has passed.
     */
    private boolean reconnecting;

    private boolean retryPending = false;
    /**
     * Handle of the pending delayed connect, or null; cancelConnectRetry clears it so that an old
     * attempt cannot start after a new one.
     */
    private ScheduledFuture<?> connectRetryTimer = null;
    private Runnable connectRetryRunnable = new Runnable() {
        @Override
        public void run() {
            PushNotificationSocket.this.onConnectRetry();
        }
    };

    /**
     * Maps a mode to its wire code: VOICE_CHAT gives "3" and IDLE gives "6"; any other mode gives
     * an empty string, which makes Integer.parseInt in changeKeepAliveStatusType throw, so that
     * call ends in BAD_REQUEST.
     */
    protected static String keepAliveStatusTypeToCode(ConnectionMode connectionMode) {
        String code;
        switch (connectionMode) {
            case VOICE_CHAT:
                code = "3";
                break;
            case IDLE:
                code = "6";
                break;
            default:
                code = "";
        }
        return code;
    }

    /**
     * Only ACTIVE has a code ("active"); every other status is sent as an empty string.
     */
    protected static String userStatusToCode(ProxyState userStatus) {
        String str;
        switch (userStatus) {
            case ACTIVE:
                str = "active";
                break;
            default:
                str = "";
        }
        return str;
    }

    /**
     * Prefixes six uppercase hex digits with "0x82", e.g. 5 gives "0x82000005", which Long.decode
     * in parseErrorResponse reads as 2181038085; values outside 0..0xFFFFFF give an empty string.
     */
    protected static String toHexStatusCode(int type) {
        if (type < 0 || type > 0xFFFFFF) {
            return "";
        }
        return "0x82" + String.format(Locale.getDefault(), "%06X", type);
    }

    /**
     * Registers this instance on the state machine and seeds connectionState before any
     * transition, so listeners added later see a defined old value.
     */
    public PushNotificationSocket(ConnectionOptions config) {
        this.config = config;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        stateMachine = new StateMachine(this);
        stateMachine.addStateListener(this);
        setConnectionState(stateMachine.getState());
        // Retry bounds in milliseconds that apply until a server reply supplies its own.
        retryIntervalMin = 120000;
        retryIntervalMax = 180000;
        maxRetryDelay = config.getTimeout();
        defaultKeepAliveStatusType = config.getMode();
    }

    /**
     * Picks the keep-alive mode: VOICE_CHAT when the configured default is INVALID, the default
     * when the current mode is INVALID, and otherwise the current mode, which a 1007 reply may
     * have changed; then derives the version and wire code from it.
     */
    private void determineProperties() {
        if (defaultKeepAliveStatusType == ConnectionMode.INVALID) {
            keepAliveStatusType = ConnectionMode.VOICE_CHAT;
        } else if (keepAliveStatusType == ConnectionMode.INVALID) {
            keepAliveStatusType = defaultKeepAliveStatusType;
        }
        protocolVersion = "3.0";
        keepAliveStatusCode = keepAliveStatusTypeToCode(keepAliveStatusType);
        Logger.debug(TAG, "determineProperties: mCurrentKeepAliveStatusType: " + this.keepAliveStatusType);
    }

    private void buildServerUrl(String baseUri) {
        serverUrl = String.format("%s://%s/np/pushNotification", "wss", baseUri);
        String tmp = getServerUrlFromConfig(baseUri);
        if (tmp != null) {
            serverUrl = tmp;
        }
    }

    /**
     * Stops every scheduled task so that no retry, ping or pong timeout fires after a state
     * change.
     */
    private void cancelTimers() {
        cancelConnectRetry();
        cancelKeepAliveInterval();
        cancelKeepAliveTimeout();
    }

    /**
     * Reads the field once into a local, so the null check and the onConnectionFailed call use the
     * same listener.
     */
    private void notifyConnectionError(Throwable e) {
        ProxyListener listener = this.listener;
        if (listener != null) {
            listener.onConnectionFailed(this, e);
        }
    }

    /**
     * Reports through listener.onError; handleDisconnect uses this path, while handleFailure uses
     * onConnectionFailed.
     */
    private void notifyConnectionFailure(Throwable e) {
        ProxyListener listener = this.listener;
        if (listener != null) {
            listener.onError(this, e);
        }
    }

    private TokenProvider getTokenProvider() {
        return ClientFactory.getInstance().getTokenProvider();
    }

    private ConfigProvider getConfigProvider() {
        return ClientFactory.getInstance().getConfigProvider();
    }

    /**
     * Drops the reference under the lock so that later sends see no proxy; the proxy itself is not
     * closed here.
     */
    private void clearSocketProxy() {
        synchronized(this) {
            if (socketProxy != null) {
                socketProxy = null;
            }
        }
    }

    private boolean hasCachedAddress() {
        return false;
    }

    private Map<String, Map<String, String>> getCachedAddressMap() {
        return null;
    }

    private String getServerUrlFromConfig(String uri) {
        return null;
    }

    /**
     * Only INVALID_PROXY_CLASS and INVALID_AUTH_CONFIG stop retries, because another attempt would
     * meet the same class or token setup; every other error, null included, is retryable.
     */
    private boolean shouldRetry(Throwable t) {
        if ((t instanceof ProxyException)) {
            ProxyException pe = (ProxyException)t;
            switch (pe.getCode()) {
                case INVALID_PROXY_CLASS:
                case INVALID_AUTH_CONFIG:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Cancels both keep-alive timers before restarting the interval, so new 1007 settings take
     * effect and a stale pong deadline cannot close the new cycle; the first ping comes one full
     * new interval later.
     */
    private void restartKeepAlive() {
        cancelKeepAliveInterval();
        cancelKeepAliveTimeout();
        startKeepAliveInterval();
    }

    /**
     * Returns false and logs when the state machine rejects the move; the state then stays as it
     * was, and the callers carry on regardless.
     */
    @SuppressLint("RestrictedApi")
    private boolean changeConnectionState(ConnectionState newState) {
        if (!stateMachine.moveToState(newState)) {
            Logger.warn(TAG, "Failed to change state to " + newState.name());
            return false;
        }
        return true;
    }

    /**
     * Fires "connectionState" with the old and new values; PropertyChangeSupport skips the event
     * when both are equal and non-null.
     */
    private void setConnectionState(ConnectionState newState) {
        ConnectionState oldState = this.connectionState;
        this.connectionState = newState;
        propertyChangeSupport.firePropertyChange("connectionState", oldState, newState);
    }

    /**
     * First network step of each attempt: posts the version, fields and keep-alive code to the
     * resolver and, when the reply parses, opens the WebSocket; every failure goes to
     * handleFailure, which may schedule another attempt.
     */
    @SuppressLint("RestrictedApi")
    private void requestServerAddress() {
        Logger.debug(TAG, "connectToAddressResolverServer");

        // A retry that fires after stop() has moved the state elsewhere must not reconnect, so it
        // reports an error and does nothing more.
        if (!stateMachine.isConnecting() && !stateMachine.isConnected()) {
            notifyConnectionError(new IllegalStateException("Current status is invalid: " + stateMachine.getState().name()));
            return;
        }

        if (hasCachedAddress()) {
            connectWebSocket();
            return;
        }

        Map<String, Map<String, String>> addressMap = getCachedAddressMap();
        String domain = getConfigProvider().getEnvName();
        // With no cached map, the service key "std:userNotificationManager" is mapped to a host
        // derived from the current environment name.
        if (addressMap == null) {
            addressMap = createAddressMap(domain);
        }

        // Runs before the form is built so that keepAliveStatusCode matches the current mode.
        determineProperties();

        Map<String, String> formData = new HashMap<>();
        formData.put("version", protocolVersion);
        formData.put("fields", "keepAliveStatus");
        formData.put("keepAliveStatusType", keepAliveStatusCode);

        Request request = new Request("std:userNotificationManager", "/np/serveraddr");
        request.setFormParams(formData);

        if (httpClient == null) {
            ResolverRequest resolverRequest = new ResolverRequest(domain, getTokenProvider(), addressMap);
            ResolverInterceptor interceptor = new ResolverInterceptor(resolverRequest);
            httpClient = new RequestClient(interceptor);
        }

        httpClient.executeAsync(request, new RequestClient.Callback() {
            @Override
            public void onFailure(Request call, Exception e) {
                // Timeouts and unknown hosts become SERVER_UNREACHABLE, which incrementRetryCount
                // skips, so an unreachable resolver does not lengthen the backoff.
                if (e instanceof SocketTimeoutException
                    || e instanceof UnknownHostException) {
                    PushNotificationSocket.this.handleFailure(new ProxyException(ProxyException.ErrorCode.SERVER_UNREACHABLE, e));
                } else {
                    PushNotificationSocket.this.handleFailure(e);
                }
            }

            @Override
            public void onResponse(Request call, Response response) {
                // The reply can arrive after stop(); in that case the attempt is closed as a user
                // cancel instead of opening a socket.
                if (!stateMachine.isDisconnecting() && !stateMachine.isDisconnected()) {
                    if (!PushNotificationSocket.this.parseServerAddressResponse(response)) {
                        // Prefers the server's own error and retry details; a generic
                        // INVALID_GET_SERVER_ADDRESS_RESPONSE is used only when the error body
                        // cannot be parsed.
                        ConnectionException tmp = parseErrorResponse(response);
                        if (tmp != null) {
                            PushNotificationSocket.this.handleFailure(tmp);
                        } else {
                            PushNotificationSocket.this.handleFailure(new ProxyException(ProxyException.ErrorCode.INVALID_GET_SERVER_ADDRESS_RESPONSE));
                        }
                        return;
                    }
                    PushNotificationSocket.this.connectWebSocket();
                    return;
                }
                PushNotificationSocket.this.handleDisconnect(WebSocketProxy.CloseCode.MOBILE_APP_CLOSE_CONNECTION.getCode(), new ProxyException(ProxyException.ErrorCode.CLOSED_BY_USER_REQUEST_DURING_CONNECTING));
            }
        });
    }

    /**
     * Stores the computed delay in retryDelay and schedules onConnectRetry; with retryCount at 0
     * the delay is 0, so the first start connects at once.
     */
    private synchronized void connectWithRetryDelay() {
        Logger.debug(TAG, "connectByWaitingRetryInterval.");
        retryDelay = computeRemainingDelay(computeRetryDelay());
        connectRetryTimer = scheduler.schedule(connectRetryRunnable, retryDelay, TimeUnit.MILLISECONDS);
    }

    private void onConnectRetry() {
        Logger.debug(TAG, "connectByWaitingRetryIntervalTask");
        // Clears the handle before the state check so that the finished task leaves no stale timer
        // behind.
        cancelConnectRetry();
        if (stateMachine.isConnecting() || stateMachine.isConnected()) {
            requestServerAddress();
            return;
        }
        Logger.debug(TAG, "stop() has already invoked.");
    }

    /**
     * Central path for a lost or cancelled connection: moves to DISCONNECT, stops timers, reports
     * the error, updates the retry bookkeeping, then either schedules a new attempt or closes the
     * proxy for good.
     */
    private void handleDisconnect(int statusCode, Throwable errorDetail) {
        Logger.debug(TAG, "handleDisconnectState: statusCode: " + statusCode +
            " / current state: " + stateMachine.getState().name() +
            " / throwable: " + (errorDetail != null ? errorDetail.getMessage() : ""));
        // Returns early on a repeated call, e.g. a late resolver reply after stop() has already
        // disconnected, so listeners are not notified twice.
        if (stateMachine.isDisconnected()) {
            return;
        }

        // Captured before the state change, because after the move to DISCONNECT the machine no
        // longer reports disconnecting.
        boolean wasStopping = stateMachine.isDisconnecting();

        changeConnectionState(ConnectionState.DISCONNECT);

        cancelTimers();

        notifyConnectionFailure(errorDetail);

        // Runs before lastDisconnectTime is set so that the next computeRetryDelay already uses
        // the raised count.
        incrementRetryCount(errorDetail);
        this.lastDisconnectTime = System.currentTimeMillis();

        // Retries only when a listener exists, stop() was not in progress, the error is retryable
        // and the listener's shouldRetry returns true; every other case closes the proxy.
        if (listener != null && !wasStopping) {
            if (shouldRetry(errorDetail)) {
                boolean stopService = listener.shouldRetry(this, statusCode, errorDetail);
                Logger.debug(TAG, "stopService=" + (!stopService ? "true" : Boolean.FALSE));
                if (stopService) {
                    // Keeps the time of the first retry in an outage; later retries leave it
                    // unchanged, so the presence window counts from the start of the outage.
                    if (retryStartTime == 0) {
                        retryStartTime = System.currentTimeMillis();
                    }
                    reconnecting = true;
                    // Goes back to CONNECTING so that onConnectRetry and requestServerAddress pass
                    // their state checks when the timer fires.
                    changeConnectionState(ConnectionState.CONNECTING);
                    Logger.debug(TAG, "handleDisconnectState: call connectByWaitingRetryInterval");
                    connectWithRetryDelay();
                    return;
                }
                closeWithStatus(statusCode);
                return;
            }
        }
        closeWithStatus(statusCode);
    }

    /**
     * Entry for errors before or outside a clean close: reports onConnectionFailed, then hands
     * over to handleDisconnect while an attempt is active, or otherwise forces DISCONNECT and
     * closes.
     */
    private void handleFailure(Throwable throwable) {
        Logger.debug(TAG, "handleFailure: Current State: " + stateMachine.getState().name() +
            " / error: " + (throwable != null ? throwable.getLocalizedMessage() : "null"));

        cancelTimers();

        notifyConnectionError(throwable);

        if (stateMachine.isConnecting() || stateMachine.isConnected()) {
            Logger.debug(TAG, "handleFailure: current mRetryCount: " + retryCount);
            handleDisconnect(WebSocketProxy.CloseCode.UNSPECIFIED.getCode(), throwable);
        } else {
            changeConnectionState(ConnectionState.DISCONNECT);
            closeWithStatus(WebSocketProxy.CloseCode.MOBILE_APP_CLOSE_CONNECTION.getCode());
        }
    }

    /**
     * Second step of an attempt: needs serverUrl from the resolver and a non-empty access token,
     * then creates a proxy, sends the handshake headers and opens it; each missing piece goes to
     * handleFailure.
     */
    private void connectWebSocket() {
        if (serverUrl == null) {
            handleFailure(new MalformedURLException("Server URL is null"));
            return;
        }
        Future<String> accessTokenTask = getTokenProvider().fetchAccessToken();
        if (accessTokenTask == null) {
            IllegalStateException exception = new IllegalStateException("access token task is null");
            // INVALID_AUTH_CONFIG is one of the two codes shouldRetry rejects, so a missing token
            // task ends the retry loop.
            handleFailure(new ProxyException(ProxyException.ErrorCode.INVALID_AUTH_CONFIG, exception));
            return;
        }

        // Stops announcing a reconnection once serverPresenceTimeout has passed since the first
        // retry, e.g. with 30000 a retry 45 s into the outage is sent as a new connection.
        if (this.reconnecting && this.serverPresenceTimeout <= System.currentTimeMillis() - this.retryStartTime) {
            this.reconnecting = false;
        }

        String accessToken;
        try {
            // Blocks the calling thread, either the scheduler or the HTTP callback thread, until
            // the token task completes.
            accessToken = accessTokenTask.get();
        } catch (Exception e) {
            handleFailure(new IllegalStateException("failed to get access token"));
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            handleFailure(new ProxyException(ProxyException.ErrorCode.NO_ACCESS_TOKEN));
            return;
        }

        // Recomputed here because a cached-address path can reach this method without
        // requestServerAddress having set the code.
        determineProperties();

        Map<String, String> headers = new ArrayMap<>();
        headers.put("Sec-WebSocket-Protocol", "np-pushpacket");
        headers.put("Sec-WebSocket-Version", "13");
        headers.put("X-PSN-PROTOCOL-VERSION", protocolVersion);
        headers.put("Authorization", "Bearer " + accessToken);
        // Lets the server tell a reconnection within the presence window from a fresh connection.
        headers.put("X-PSN-RECONNECTION", Boolean.toString(this.reconnecting));
        headers.put("X-PSN-KEEP-ALIVE-STATUS-TYPE", keepAliveStatusCode);
        headers.put("X-PSN-APP-TYPE", "MOBILE_APP.PSAPP");
        headers.put("X-PSN-APP-VER", this.config.getAppVersion());
        headers.put("X-PSN-OS-VER", this.config.getOsVersion());

        synchronized(this) {
            if (socketProxy != null) {
                Logger.debug(TAG, "Note: We'll create new mSocketProxy, but it's already been active.");
            }

            try {
                // Class.newInstance needs an accessible no-argument constructor; failures map to
                // INVALID_PROXY_CLASS, which shouldRetry treats as final.
                socketProxy = (WebSocketProxy) config.getProxyClass().newInstance();
            } catch (IllegalAccessException e) {
                handleFailure(new ProxyException(ProxyException.ErrorCode.INVALID_PROXY_CLASS, e));
                return;
            } catch (InstantiationException e) {
                handleFailure(new ProxyException(ProxyException.ErrorCode.INVALID_PROXY_CLASS, e));
                return;
            }

            // A fresh listener is attached for each proxy, and the listener is set before open()
            // so that open and handshake events reach it.
            proxyListener = new ProxyEventListener();
            socketProxy.connect(serverUrl, headers, 0);
            socketProxy.setListener(proxyListener);
            socketProxy.open();
        }
    }

    /**
     * Fires when no pong arrived within keepAliveTimeout; it closes the proxy with the
     * pong-timeout code, and the proxy's own close callbacks then drive any reconnect.
     */
    private synchronized void onKeepAliveTimeout() {
        Logger.debug(TAG, "expiredTimeout");
        cancelKeepAliveTimeout();
        closeSocketProxy(WebSocketProxy.CloseCode.PONG_NOT_REACHED_BEFORE_TIMEOUT.getCode());
    }

    private synchronized void sendKeepAlive() {
        // The fixed-rate task can still run once after cancelKeepAliveInterval has nulled the
        // handle; this guard makes that run a no-op.
        if (keepAliveIntervalTimer == null) {
            Logger.debug(TAG, "sendKeepAlive: keepAliveIntervalTimer has already cancelled.");
            return;
        }

        if (socketProxy != null) {
            // Sends the keep-alive through the proxy and starts the pong deadline; onReady cancels
            // the deadline when the pong arrives.
            socketProxy.sendData(null);
            startKeepAliveTimeout();
        } else {
            Logger.debug(TAG, "sendKeepAlive: WebSocket is not available.");
            // A missing proxy during an active ping cycle is treated as a connection failure,
            // which routes into the retry logic.
            handleFailure(new IllegalStateException("WebSocket is not available"));
        }
    }

    private synchronized void startKeepAliveInterval() {
        if (keepAliveInterval > 0) {
            // The first ping comes one full interval after start, e.g. with 10000 at 10 s, 20 s,
            // 30 s and so on.
            keepAliveIntervalTimer = scheduler.scheduleAtFixedRate(keepAliveRunnable, keepAliveInterval,
                keepAliveInterval, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void startKeepAliveTimeout() {
        // A deadline is started only when none is pending, so later pings do not push it back:
        // with a 10000 interval and a 20000 timeout, the ping at 10 s sets a deadline at 30 s that
        // the pings at 20 s and 30 s leave unchanged.
        if (keepAliveTimeout > 0 && (keepAliveTimeoutTimer == null || keepAliveTimeoutTimer.isCancelled())) {
            keepAliveTimeoutTimer = scheduler.schedule(keepAliveTimeoutRunnable, keepAliveTimeout, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void cancelKeepAliveInterval() {
        if (keepAliveIntervalTimer != null) {
            // cancel(false) lets a task that is already running finish; that matters because
            // onKeepAliveTimeout cancels its own timer while running.
            keepAliveIntervalTimer.cancel(false);
            keepAliveIntervalTimer = null;
        }
    }

    private synchronized void cancelKeepAliveTimeout() {
        if (keepAliveTimeoutTimer != null) {
            keepAliveTimeoutTimer.cancel(false);
            keepAliveTimeoutTimer = null;
        }
    }

    private synchronized void cancelConnectRetry() {
        if (connectRetryTimer != null) {
            connectRetryTimer.cancel(false);
            connectRetryTimer = null;
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Subtracts the time since the last disconnect from the delay and clamps at 0, e.g. a delay of
     * 480000 with 100000 elapsed leaves 380000; while lastDisconnectTime is 0 the elapsed time is
     * the whole epoch, so the result is 0.
     */
    @Override
    int computeRemainingDelay(int delay) {
        int newDelay;
        long duration = System.currentTimeMillis() - lastDisconnectTime;
        long tmp = delay - duration;
        if (tmp < 0) {
            newDelay = 0;
        } else {
            newDelay = (int)tmp;
        }
        Logger.debug(TAG, "Retry count=" + retryCount + ", delay(ms)=" + retryDelay);
        return newDelay;
    }

    @Override
    int computeRetryDelay() {
        if (random == null) {
            random = new Random();
        }
        // Random delay within the retry interval, doubled per retry; zero before the first retry.
        int range = Math.abs(retryIntervalMax - retryIntervalMin);
        int d = random.nextInt(range + 1) + retryIntervalMin;
        double delay = (retryCount > 0 ? Math.pow(2, retryCount) : 0) * d;
        if (maxRetryDelay > 0 && delay >= maxRetryDelay) {
            return maxRetryDelay;
        }
        return (int) delay;
    }

    @Override
    public void changeKeepAliveStatusType(ConnectionMode newType, String tranId) throws ProxyException {
        Logger.debug(TAG, "changeKeepAliveStatusType");
        String statusCode;
        if (newType == null) {
            Logger.debug(TAG, "changeKeepAliveStatusType: keepAliveStatusType is null.");
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        } else if (tranId == null) {
            Logger.debug(TAG, "changeKeepAliveStatusType: tranId is null.");
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        } else if (socketProxy == null) {
            Logger.debug(TAG, "changeKeepAliveStatusType: WebSocket is not available.");
            throw new ProxyException(ProxyException.ErrorCode.INVALID_PROXY_CLASS);
        } else if (stateMachine.isConnected()) {
            try {
                // The ordinal is prepended to the caller's id so that the 1007 reply handler can
                // recover the requested mode from the echoed tranId.
                String requestId = newType.ordinal() + tranId;
                statusCode = keepAliveStatusTypeToCode(newType);
                JSONObject obj = new JSONObject();
                obj.put("version", protocolVersion);
                obj.put("method", 1007);
                obj.put("tranId", requestId);
                // A mode without a numeric code makes parseInt throw here, which the catch below
                // turns into BAD_REQUEST.
                obj.put("keepAliveStatusType", Integer.parseInt(statusCode));
                String msg = obj.toString();
                this.socketProxy.log(msg);
            } catch (Exception e) {
                Logger.debugException(TAG, "changeKeepAliveStatusType: Failed to parse changeKeepAliveStatusType response", e);
                throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
            }
        } else {
            Logger.debug(TAG, "changeKeepAliveStatusType: Invalid state: " + stateMachine.getState().name());
            throw new ProxyException(ProxyException.ErrorCode.CONNECTION_CONTROL_IN_INVALID_STATE);
        }
    }

    @Override
    public void changeUserStatus(String userId, ProxyState newStatus, String tranId) throws ProxyException {
        Logger.debug(TAG, "changeUserStatus");
        if (newStatus == null) {
            Logger.debug(TAG, "changeUserStatus: userStatus is null.");
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        } else if (tranId == null) {
            Logger.debug(TAG, "changeUserStatus: tranId is null.");
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        } else if (socketProxy == null) {
            Logger.debug(TAG, "changeUserStatus: WebSocket is not available.");
            throw new ProxyException(ProxyException.ErrorCode.INVALID_PROXY_CLASS);
        } else if (stateMachine.isConnected()) {
            // A null token task or a failed get both surface as NO_ACCESS_TOKEN to the caller.
            Future<String> accessTokenTask = getTokenProvider().fetchAccessToken();
            if (accessTokenTask == null) {
                Logger.error(TAG, "changeUserStatus: Failed to get access token");
                throw new ProxyException(ProxyException.ErrorCode.NO_ACCESS_TOKEN);
            }
            String accessToken;
            try {
                accessToken = accessTokenTask.get();
            } catch (Exception e) {
                Logger.error(TAG, "changeUserStatus: No access token.");
                throw new ProxyException(ProxyException.ErrorCode.NO_ACCESS_TOKEN);
            }
            try {
                JSONObject authObj = new JSONObject();
                authObj.put("accessToken", accessToken);
                JSONObject obj = new JSONObject();
                obj.put("version", protocolVersion);
                obj.put("method", 1003);
                obj.put("tranId", tranId);
                // A null or non-numeric userId makes parseLong throw, which the catch turns into
                // BAD_REQUEST.
                obj.put("accountId", Long.parseLong(userId));
                obj.put("status", userStatusToCode(newStatus));
                obj.put("auth", authObj);
                String msg = obj.toString();
                this.socketProxy.log(msg);
            } catch (Exception e) {
                Logger.debugException(TAG, "changeUserStatus: Failed to parse changeUserStatus response", e);
                throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
            }
        } else {
            Logger.debug(TAG, "changeUserStatus: Invalid state: " + stateMachine.getState().name());
            throw new ProxyException(ProxyException.ErrorCode.CONNECTION_CONTROL_IN_INVALID_STATE);
        }
    }

    /**
     * Only the pong-timeout code keeps its meaning; every other status closes as
     * MOBILE_APP_CLOSE_CONNECTION.
     */
    public WebSocketProxy.CloseCode toCloseCode(int statusCode) {
        if (statusCode != WebSocketProxy.CloseCode.PONG_NOT_REACHED_BEFORE_TIMEOUT.getCode()) {
            return WebSocketProxy.CloseCode.MOBILE_APP_CLOSE_CONNECTION;
        }
        return WebSocketProxy.CloseCode.PONG_NOT_REACHED_BEFORE_TIMEOUT;
    }

    @SuppressLint("RestrictedApi")
    private boolean parseServerAddressResponse(Response response) {
        if (response == null || !response.isSuccessful() || response.getBody() == null) {
            Logger.warn(TAG, response != null ? response.getError() : "Response is null");
            return false;
        }
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(response.getBody());
            JSONObject keepAliveStatus = null;
            if (jsonObj.has("keepAliveStatus")) {
                keepAliveStatus = jsonObj.getJSONObject("keepAliveStatus");
                // A partial keepAliveStatus is rejected rather than merged, so the three timings
                // always come from the same reply.
                if (!keepAliveStatus.has("clientKeepAliveInterval")
                    || !keepAliveStatus.has("clientKeepAliveTimeout")
                    || !keepAliveStatus.has("serverPresenceTimeout")) {
                    throw new JSONException("keepAliveStatus is not enough.");
                }
            }

            if (jsonObj.getString("fqdn") == null) {
                throw new JSONException("fqdn does not exist.");
            }

            // Runs before the retry-bound check, so serverUrl can already change on a reply that
            // is then rejected.
            buildServerUrl(jsonObj.getString("fqdn"));

            if (!parseRetryIntervals(jsonObj)) {
                throw new JSONException("retryInterval values are necessary.");
            }

            // Keep-alive values are stored only after every check has passed, so a rejected reply
            // leaves the current timings unchanged.
            if (keepAliveStatus != null) {
                keepAliveInterval = keepAliveStatus.getInt("clientKeepAliveInterval");
                keepAliveTimeout = keepAliveStatus.getInt("clientKeepAliveTimeout");
                serverPresenceTimeout = keepAliveStatus.getInt("serverPresenceTimeout");
            }
            return true;
        } catch (JSONException t) {
            Logger.warnException(TAG, "Failed to parse GetServerAddress response", t);
            return false;
        }
    }

    @Override
    ConnectionException parseErrorResponse(Response response) {
        if (response == null || response.getError() == null) {
            Logger.warn(TAG, "Error response is null");
            return null;
        }

        int code;
        String exceptionMessage;
        try {
            JSONObject error = new JSONObject(response.getError());

            if (!error.has("error")) {
                throw new JSONException("error object is necessary.");
            }

            JSONObject errorElement = error.getJSONObject("error");
            if (!errorElement.has("message") || !errorElement.has("code")) {
                throw new JSONException("properties in error are not enough.");
            }

            code = errorElement.getInt("code");

            if (!parseRetryIntervals(errorElement)) {
                throw new JSONException("retryInterval values are necessary.");
            }
            exceptionMessage = toHexStatusCode(code);
        } catch (JSONException e) {
            Logger.warnException(TAG, "Failed to parse GetServerAddress response", e);
            return null;
        }
        // The status code becomes a long via toHexStatusCode, e.g. code 5 gives 0x82000005.
        return new ConnectionException("Failed to get server address", response.getStatusCode(), Long.decode(exceptionMessage), response.getError());
    }

    @Override
    public void addPushNotificationProxyListener(ProxyListener listener) {
        this.listener = listener;
    }

    @Override
    public Map<String, Map<String, String>> createAddressMap(String domain) {
        Map<String, String> m = new HashMap<>();
        m.put("std:userNotificationManager",
            String.format("https://mobile-pushcl.%s.push.example", domain));
        Map<String, Map<String, String>> map = new HashMap<>();
        map.put(domain, m);
        return map;
    }

    /**
     * Server values are in seconds and are stored in milliseconds, e.g. 120 gives 120000; both
     * keys must be present or nothing changes.
     */
    private boolean parseRetryIntervals(JSONObject intervals) throws JSONException {
        if (intervals.has("retryIntervalMin") && intervals.has("retryIntervalMax")) {
            retryIntervalMin = intervals.getInt("retryIntervalMin") * 1000;
            retryIntervalMax = intervals.getInt("retryIntervalMax") * 1000;
            return true;
        }
        return false;
    }

    @Override
    public void start() throws ProxyException {
        Logger.debug(TAG, "start");
        if (stateMachine.isDisconnected()) {
            reconnecting = false;
            keepAliveStatusType = defaultKeepAliveStatusType;
            changeConnectionState(ConnectionState.CONNECTING);
            Logger.debug(TAG, "start: call connectByWaitingRetryInterval");
            connectWithRetryDelay();
            return;
        }
        Logger.debug(TAG, "start: Invalid state: " + stateMachine.getState().name());
        throw new ProxyException(ProxyException.ErrorCode.CONNECTION_CONTROL_IN_INVALID_STATE);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Logger.debug(TAG, "propertyChange: Property Changed:");
        if (event == null) {
            Logger.debug(TAG, "propertyChange: propertyChangeEvent object is null.");
            return;
        }
        Object source = event.getSource();
        if (source == null) {
            Logger.debug(TAG, "propertyChange: source is null.");
            return;
        }
        String propertyName = event.getPropertyName();
        if (propertyName == null) {
            Logger.debug(TAG, "propertyChange: propertyName is null.");
            return;
        }
        Logger.debug(TAG, "propertyChange: Property Changed: [" + source.toString() + "." + propertyName + "]");
        if ((source instanceof StateMachine) && "currentState".equals(propertyName)) {
            setConnectionState((ConnectionState)event.getNewValue());
            Logger.debug(TAG, "propertyChange: Property Changed: newValue: "  + connectionState);
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    @Override
    public int getServerPresenceTimeout() {
        return this.serverPresenceTimeout;
    }

    /**
     * While connecting there is no open socket, so it finishes at once via handleDisconnect, where
     * the stopping flag prevents a retry; while connected it only closes the proxy and waits in
     * DISCONNECTING for onClosed.
     */
    public synchronized void stop() throws ProxyException {
        Logger.debug(TAG, "stop");
        if (stateMachine.isConnecting() || stateMachine.isConnected()) {
            // Read before the move to DISCONNECTING, because the check afterwards could no longer
            // tell the two cases apart.
            boolean onConnecting = stateMachine.isConnecting();
            changeConnectionState(ConnectionState.DISCONNECTING);
            if (onConnecting) {
                handleDisconnect(WebSocketProxy.CloseCode.MOBILE_APP_CLOSE_CONNECTION.getCode(), new ProxyException(ProxyException.ErrorCode.CLOSED_BY_USER_REQUEST_DURING_CONNECTING));
                return;
            } else {
                closeSocketProxy(WebSocketProxy.CloseCode.MOBILE_APP_CLOSE_CONNECTION.getCode());
                return;
            }
        }
        Logger.debug(TAG, "stop: Invalid state: " + stateMachine.getState().name());
        throw new ProxyException(ProxyException.ErrorCode.CONNECTION_CONTROL_IN_INVALID_STATE);
    }

    /**
     * Counts only retryable, non-null errors outside the four codes below, e.g. a user cancel
     * during connect or an unreachable resolver leaves the backoff exponent unchanged.
     */
    void incrementRetryCount(Throwable throwable) {
        if (shouldRetry(throwable)) {
            if (throwable != null) {
                if (throwable instanceof ProxyException) {
                    ProxyException pe = (ProxyException)throwable;
                    switch (pe.getCode()) {
                        case CLOSED_BY_USER_REQUEST_DURING_CONNECTING:
                        case ALREADY_REQUESTED_TO_DISCONNECT:
                        case NO_ACCESS_TOKEN:
                        case SERVER_UNREACHABLE:
                            return;
                        default:
                            break;
                    }
                }
                retryCount++;
                Logger.debug(TAG, "incrementRetryCount: New mRetryCount: " + retryCount);
            }
        }
    }

    /**
     * Asks the proxy to close but keeps the reference and listener, so the proxy's close callback
     * can still reach handleDisconnect.
     */
    private void closeSocketProxy(int statusCode) {
        synchronized(this) {
            if (socketProxy != null) {
                socketProxy.close(toCloseCode(statusCode), true, null);
            }
        }
    }

    private void closeWithStatus(int statusCode) {
        synchronized(this) {
            if (socketProxy != null) {
                // Detaches the listener before closing so that the resulting close callback does
                // not re-enter handleDisconnect, then drops the proxy.
                socketProxy.setListener(null);
                closeSocketProxy(statusCode);
                clearSocketProxy();
            }
        }
    }

    /**
     * Bridges proxy events back into this class; it reads and writes the outer object's retry,
     * keep-alive and state fields directly.
     */
    private class ProxyEventListener implements TransportListener {
        @Override
        public void onReady(WebSocketProxy socketProxy) {
            Logger.debug(TAG, "onPongReceived");
            PushNotificationSocket.this.cancelKeepAliveTimeout();
        }

        @Override
        public void onBinaryMessage(WebSocketProxy socketProxy, byte[] data) {
            Logger.debug(TAG, "onDataReceived, data=" + Arrays.toString(data));
            if (listener != null) {
                listener.onDataReceived(PushNotificationSocket.this, data);
            }
        }

        @Override
        public void onTextMessage(WebSocketProxy socketProxy, String payload) {
            Logger.debug(TAG, "onMessageReceived, message=" + payload);

            JSONObject jsonObject;
            if (listener == null) {
                Logger.debug(TAG, "onMessageReceived: No listener registered.");
                return;
            }

            int method;
            try {
                jsonObject = new JSONObject(payload);
                method = jsonObject.getInt("method");
            } catch (Exception e4) {
                listener.onMessageReceived(PushNotificationSocket.this, payload);
                return;
            }
            switch (method) {
                case 1003:
                    int returnCode = -1;
                    // 60 is the interval reported on success; a non-zero returnCode reads
                    // retryInterval, and any parse error reports -1 with the defaults.
                    int interval = 60;
                    String tranId = "";
                    try {
                        tranId = jsonObject.getString("tranId");
                        returnCode = jsonObject.getInt("returnCode");
                        if (returnCode != 0) {
                            interval = jsonObject.getInt("retryInterval");
                        }
                        listener.onReconnecting(PushNotificationSocket.this, interval, tranId, returnCode);
                        return;
                    } catch (Exception e) {
                        Logger.error(TAG, "onMessageReceived, error=" + e.getLocalizedMessage());
                        listener.onReconnecting(PushNotificationSocket.this, interval, tranId, -1);
                        return;
                    }
                case 1007:
                    int interval2 = 60;
                    String tranId2 = "";
                    int keepAliveStatusType2 = -1;
                    try {
                        // Inner parse errors become one JSONException so that the outer catch
                        // reports return code -1.
                        String rawTranId = jsonObject.getString("tranId");
                        try {
                            // The first character carries the requested keep-alive type's ordinal.
                            keepAliveStatusType2 = Integer.parseInt(rawTranId.substring(0, 1));
                            tranId2 = rawTranId.substring(1);
                        } catch (Exception e2) {
                            throw new JSONException("Incorrect tranId.");
                        }
                        returnCode = jsonObject.getInt("returnCode");
                        if (returnCode == 0) {
                            if (jsonObject.has("keepAliveStatus")) {
                                JSONObject keepAliveStatusObj = jsonObject.getJSONObject("keepAliveStatus");
                                if (!keepAliveStatusObj.has("clientKeepAliveInterval")
                                    || !keepAliveStatusObj.has("clientKeepAliveTimeout")
                                    || !keepAliveStatusObj.has("serverPresenceTimeout")) {
                                    throw new JSONException("keepAliveStatus elements are not enough.");
                                }
                                // Timings and mode are written under the outer lock, which the
                                // keep-alive timer methods also take.
                                synchronized(PushNotificationSocket.this) {
                                    keepAliveInterval = keepAliveStatusObj.getInt("clientKeepAliveInterval");
                                    keepAliveTimeout = keepAliveStatusObj.getInt("clientKeepAliveTimeout");
                                    serverPresenceTimeout = keepAliveStatusObj.getInt("serverPresenceTimeout");
                                    // An ordinal outside ConnectionMode.values() throws here and
                                    // ends in the catch below with return code -1.
                                    keepAliveStatusType = ConnectionMode.values()[keepAliveStatusType2];
                                    Logger.debug(TAG, "onMessageReceived: METHOD_CHANGE_KEEP_ALIVE_STATUS_TYPE" + " mCurrentKeepAliveStatusType: " + keepAliveStatusType);
                                }

                                // Restarts pinging so the new interval and timeout apply at once.
                                PushNotificationSocket.this.restartKeepAlive();
                            } else {
                                throw new JSONException("keepAliveStatus is not enough.");
                            }
                        } else {
                            interval2 = jsonObject.getInt("retryInterval");
                        }
                        listener.onDisconnected(PushNotificationSocket.this, interval2, tranId2, returnCode);
                        return;
                    } catch (Exception e3) {
                        Logger.error(TAG, "onMessageReceived, error=" + e3.getLocalizedMessage());
                        listener.onDisconnected(PushNotificationSocket.this, interval2, tranId2, -1);
                        return;
                    }
                default:
                    listener.onMessageReceived(PushNotificationSocket.this, payload);
                    return;
            }
        }

        @Override
        public void onHandshake(WebSocketProxy proxy, Map<String, List<String>> headers) {
            Logger.debug(TAG, "onHttpUpgraded, headers=" + headers);
            List<String> value = headers.get("X-PSN-RETRY-INTERVAL-MIN");
            if (value != null) {
                retryIntervalMin = Integer.parseInt(value.get(0)) * 1000;
            }
            value = headers.get("X-PSN-RETRY-INTERVAL-MAX");
            if (value != null) {
                retryIntervalMax = Integer.parseInt(value.get(0)) * 1000;
            }
        }

        @Override
        public void onClosed(WebSocketProxy socketProxy, int statusCode, Throwable t) {
            Logger.debug(TAG, "onDisconnected, proxyError=" + (t != null ? t.getMessage() : ""));
            // Prefers the proxy's own recorded cause; only when the callback also passes an error
            // is it wrapped as CLOSED_BY_WEBSOCKET_PROXY_EXCEPTION, a retryable code that raises
            // retryCount.
            Throwable throwable = socketProxy.getCause() != null ? socketProxy.getCause() : t;
            if (t != null) {
                Logger.debug(TAG, "WebSocketProxyAdapter#onDisconnected: current mRetryCount: " + retryCount);
                throwable = new ProxyException(ProxyException.ErrorCode.CLOSED_BY_WEBSOCKET_PROXY_EXCEPTION, throwable);
            }
            PushNotificationSocket.this.handleDisconnect(statusCode, throwable);
        }

        @Override
        public void onOpen(WebSocketProxy socketProxy) {
            Logger.debug(TAG, "onConnected");
            // Retry bookkeeping is reset first, so even a connection cancelled below starts the
            // next outage with zero backoff.
            retryCount = 0;
            retryStartTime = 0;
            lastDisconnectTime = 0;
            // stop() was called while connecting; the socket is closed as
            // ALREADY_REQUESTED_TO_DISCONNECT, which is not counted as a retry.
            if (stateMachine.isDisconnecting()) {
                Logger.warn(TAG, "Establishing connection is canceled by user. move to disconnect.");
                PushNotificationSocket.this.handleDisconnect(WebSocketProxy.CloseCode.UNSPECIFIED.getCode(),
                    new ProxyException(ProxyException.ErrorCode.ALREADY_REQUESTED_TO_DISCONNECT));
                return;
            }
            changeConnectionState(ConnectionState.CONNECT);
            // Clears any leftover retry or keep-alive task before the single fresh ping cycle
            // starts.
            cancelTimers();
            startKeepAliveInterval();
            if (listener != null) {
                listener.onConnected(PushNotificationSocket.this);
            }
         }

        @Override
        public void onError(WebSocketProxy socketProxy, Throwable throwable) {
            Logger.debug(TAG, "onConnectionFailed, error=" + throwable.getLocalizedMessage());
            PushNotificationSocket.this.handleFailure(new ProxyException(ProxyException.ErrorCode.CLOSED_BY_WEBSOCKET_PROXY_EXCEPTION, throwable));
        }
    }
}
