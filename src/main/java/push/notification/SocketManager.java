/*
 * Process-wide hub between a single PushNotificationSocket and any number of ConnectionListener
 * subscribers plus one ConnectionCallback. Calls must follow the order getInstance, then
 * initialize, which creates the socket and listens for its property changes, then setCallback,
 * which stores the callback and starts the socket; setChannel, setSession and getProxyState need
 * the socket to exist. Socket events flow through an anonymous DefaultProxyListener: lifecycle
 * events go to the callback, binary data goes to every subscriber, and text messages go only to
 * subscribers whose topics match the JSON dataType field. A connectionState property change is
 * turned into an int status and broadcast.
 */
package push.notification;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SocketManager implements PropertyChangeListener {

    private static final String logTag = "f";
    /**
     * Created by getInstance and never replaced afterwards, so initialize can succeed only once
     * for this shared instance.
     */
    private static SocketManager instance;

    /**
     * Null until initialize; setChannel, setSession, setCallback and getProxyState depend on it.
     */
    private PushNotificationSocket proxy;
    /**
     * Synchronized wrapper; the loops below still lock the list explicitly, as
     * Collections.synchronizedList requires for traversal.
     */
    private final List<Subscription> subscriptions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Last value produced by mapState; it stays 0 until the first state event arrives.
     */
    private int connectionStatus;

    /**
     * May stay null; each forwarding method in createProxy checks it before use.
     */
    private ConnectionCallback callback;

    /**
     * Pairs a listener with its topic filter; an empty list means every dataType.
     */
    static class Subscription {

        ConnectionListener listener;
        List<String> topics;

        Subscription(ConnectionListener listener, List<String> topics) {
            this.listener = listener;
            this.topics = topics;
        }
    }

    private SocketManager() {
    }

    /**
     * Reads the socket's current state through proxy.getConnectionState() and encodes it as
     * DISCONNECT 0, CONNECT 1, DISCONNECTING 2 and CONNECTING 3; any other value also yields 0.
     */
    private int mapState(ConnectionState connectionState) {
        switch (proxy.getConnectionState()) {
            case CONNECTING:
                return 3;
            case CONNECT:
                return 1;
            case DISCONNECTING:
                return 2;
            case DISCONNECT:
            default:
                return 0;
        }
    }

    private PushNotificationSocket createProxy(final ConnectionOptions options) {
        PushNotificationSocket p = new PushNotificationSocket(options);
        // Each event is forwarded without checking which socket sent it, and lifecycle events are
        // lost while no callback is set.
        p.addPushNotificationProxyListener(new DefaultProxyListener(){

            @Override
            public void onMessageReceived(PushNotificationSocket proxy, String msg) {
                notifyMessage(msg);
            }

            @Override
            public void onDataReceived(PushNotificationSocket proxy, byte[] data) {
                notifyData(data);
            }

            @Override
            public void onReconnecting(PushNotificationSocket proxy, int closeBy, String description, int closeCode) {
                if (callback != null) {
                    callback.onReconnecting(closeBy, description, closeCode);
                }
            }

            @Override
            public void onConnectionFailed(PushNotificationSocket proxy, Throwable exception) {
                if (callback != null) {
                    callback.onConnectionFailed(exception);
                }
            }

            @Override
            public void onDisconnected(PushNotificationSocket proxy, int closeBy, String description, int closeCode) {
                if (callback != null) {
                    callback.onDisconnected(closeBy, description, closeCode);
                }
            }

            @Override
            public boolean shouldRetry(PushNotificationSocket proxy, int code, Throwable exception) {
                if (callback != null) {
                    return callback.shouldRetry(code, exception);
                }
                // Without a callback, the DefaultProxyListener rule applies: there is no retry for
                // close codes 1001, 1002, 4002 and 4003.
                return super.shouldRetry(proxy, code, exception);
            }

            @Override
            public void onConnected(PushNotificationSocket proxy) {
                if (callback != null) {
                    callback.onConnected();
                }
            }

            @Override
            public void onError(PushNotificationSocket proxy, Throwable cause) {
                if (callback != null) {
                    callback.onError(cause);
                }
            }
        });
        return p;
    }

    private void notifyStatusChanged(int status) {
        // Listeners run while the list lock is held, so subscribe or unsubscribe calls on other
        // threads wait until the loop finishes.
        synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                s.listener.onConnectionStatusChanged(status);
            }
        }
    }

    /**
     * Binary data goes to every subscriber, whatever its topics.
     */
    private void notifyData(byte[] data) {
        synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                s.listener.onReceiveData(data);
            }
        }
    }

    private void notifyMessage(String msg) {
        synchronized (subscriptions) {
            // A message that is not a JSON object or has no dataType gives null, and then no
            // subscriber is notified, not even those with an empty topic list.
            String topic = parseDataType(msg);
            if (topic != null) {
                for (Subscription s : subscriptions) {
                    // For example, {"dataType":"chat"} reaches subscriptions with [] or ["chat"]
                    // but not one with ["presence"].
                    if (s.topics.isEmpty()) {
                        s.listener.onReceiveMessage(msg);
                    } else {
                        if (s.topics.contains(topic)) {
                            s.listener.onReceiveMessage(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the "dataType" field of msg parsed as a JSON object, or null when the parse or the
     * lookup throws; the failure is logged as an error along with its stack trace.
     */
    private String parseDataType(String msg) {
        String dataType;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            dataType = jsonObject.getString("dataType");
            Logger.debug(logTag, "dataType=" + dataType);
        } catch (Exception e) {
            Logger.error(logTag, e.getMessage());
            e.printStackTrace();
            dataType = null;
        }
        return dataType;
    }


    /*
    ====================
    SINGLETON METHODS
    ====================
     */

    public static SocketManager getInstance() {
        // The first call creates the shared instance; later calls return it.
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    /*
    ====================
    PUBLIC METHODS
    ====================
     */

    /**
     * Subscribes the listener to incoming server push messages.
     * @param topics data types to receive; an empty list receives all of them
     * @param connectionListener listener to notify
     * @return true if the subscription was added
     */
    public boolean subscribe(List<String> topics, ConnectionListener connectionListener) {
        // topics must be non-null because notifyMessage calls isEmpty on it. The same listener may
        // be added more than once, and each entry then receives its own copy of every event; add
        // on this list returns true.
        return subscriptions.add(new Subscription(connectionListener, topics));
    }

    /**
     * Checks run in order: a missing socket gives INVALID_PROXY_CLASS, then a null or INVALID mode
     * and a null channelId give BAD_REQUEST.
     */
    public void setChannel(ConnectionMode mode, String channelId) throws ProxyException {
        if (proxy == null) {
            throw new ProxyException(ProxyException.ErrorCode.INVALID_PROXY_CLASS);
        }
        if (mode == null) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }
        if (mode == ConnectionMode.INVALID) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }
        if (channelId == null) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }
        try {
            // The limit counts UTF-8 bytes, not characters. A channel id of 20 three-byte
            // characters, such as Korean syllables, is 60 bytes and passes; 21 of them make 63
            // bytes and fail.
            byte[] bytes = channelId.getBytes("UTF-8");
            if (bytes.length < 1 || bytes.length > 60) {
                throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
            }
        } catch (Exception e) {
            // This also catches the length-check throw from inside the try, as well as encoding
            // errors, so every failure here surfaces as BAD_REQUEST.
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }

        proxy.changeKeepAliveStatusType(mode, channelId);
    }

    /**
     * Validates the same way as setChannel, with state in place of mode. A missing socket gives
     * INVALID_PROXY_CLASS; a null or INVALID state, a null channelId, or a channelId outside 1 to
     * 60 UTF-8 bytes gives BAD_REQUEST. type is passed on unchecked.
     */
    public void setSession(String type, ProxyState state, String channelId) throws ProxyException {
        if (proxy == null) {
            throw new ProxyException(ProxyException.ErrorCode.INVALID_PROXY_CLASS);
        }
        if (state == null) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }
        if (state == ProxyState.INVALID) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }
        if (channelId == null) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }
        try {
            byte[] bytes = channelId.getBytes("UTF-8");
            if (bytes.length < 1 || bytes.length > 60) {
                throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
            }
        } catch (Exception e) {
            throw new ProxyException(ProxyException.ErrorCode.BAD_REQUEST);
        }

        proxy.changeUserStatus(type, state, channelId);
    }

    /**
     * Reflects only the state events received through propertyChange; it does not query the
     * socket.
     */
    public int getConnectionStatus() {
        return this.connectionStatus;
    }

    /**
     * Returns the socket's server presence timeout value, not a ProxyState; calling it before
     * initialize throws NullPointerException.
     */
    public int getProxyState() {
        return proxy.getServerPresenceTimeout();
    }

    /**
     * Initialize the current manager with connection-related information
     * @param options connection settings
     */
    public void initialize(final ConnectionOptions options) {
        // A second call throws, keeping the existing socket and its registered listeners.
        if (proxy != null) {
            throw new IllegalStateException("This instance is already initialized.");
        }
        proxy = createProxy(options);
        // This registration is what feeds propertyChange, and through it connectionStatus and
        // notifyStatusChanged.
        proxy.addPropertyChangeListener(this);
    }

    /**
     * Implementation of {@link PropertyChangeListener#propertyChange(PropertyChangeEvent)}.
     */
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        Logger.debug(logTag, "propertyChange: Property Changed:");
        if (propertyChangeEvent == null) {
            Logger.debug(logTag, "propertyChange: propertyChangeEvent object is null.");
            return;
        }
        Object source = propertyChangeEvent.getSource();
        if (source == null) {
            Logger.debug(logTag, "propertyChange: source is null.");
            return;
        }
        String propertyName = propertyChangeEvent.getPropertyName();
        if (propertyName == null) {
            Logger.debug(logTag, "propertyChange: propertyName is null.");
            return;
        }
        Logger.debug(logTag, "propertyChange: Property Changed: [" + source.toString() + "." + propertyName + "]");
        // Only a connectionState change from a PushNotificationSocket updates the status; other
        // properties are logged and ignored.
        if ((source instanceof PushNotificationSocket && "connectionState".equals(propertyName))) {
            Object newValue = propertyChangeEvent.getNewValue();
            // For example, when the socket reaches CONNECT, connectionStatus becomes 1 and every
            // subscriber receives 1.
            this.connectionStatus = mapState((ConnectionState) newValue);
            notifyStatusChanged(this.connectionStatus);
            Logger.debug(logTag, "propertyChange: Property Changed: newValue: " + this.connectionStatus);
        }
    }

    /**
     * Matches by identity and removes only the first subscription for that listener. Returning
     * right after the removal stops the for-each loop from continuing over the changed list.
     */
    public boolean unsubscribe(ConnectionListener l) {
        synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                if (s.listener == l) {
                    return subscriptions.remove(s);
                }
            }
            return false;
        }
    }

    /**
     * Must follow initialize. The callback is stored before start so that events raised while
     * starting already reach it; calling this again replaces the callback and calls start once
     * more.
     */
    public void setCallback(ConnectionCallback callback) throws ProxyException {
        if (proxy == null) {
            throw new IllegalStateException("This instance has not been initialized yet.");
        }
        this.callback = callback;
        proxy.start();
    }

    /**
     * Does nothing before initialize. Otherwise it stops the socket, and subscriptions and the
     * callback stay in place.
     */
    public void disconnect() throws ProxyException {
        if (proxy != null) {
            proxy.stop();
        }
    }
}
