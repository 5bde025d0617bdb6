/*
 * A package-private abstract class, so only classes in push.notification can extend it or use it
 * as a type. It holds no state and no code. Listener registration, start, state queries and status
 * changes are public. The three retry and error hooks have no modifier, so only this package's
 * manager can call them.
 */
package push.notification;

import java.beans.PropertyChangeListener;
import java.util.Map;

import request.Response;

/** What a push connection offers its manager: control, state, and the retry rules it computes. */
abstract class ConnectionBase {
    public abstract void addPropertyChangeListener(PropertyChangeListener listener);

    public abstract void addPushNotificationProxyListener(ProxyListener listener);

    /**
     * start and the two change methods are the only ones that declare ProxyException.
     */
    public abstract void start() throws ProxyException;

    public abstract ConnectionState getConnectionState();

    public abstract int getServerPresenceTimeout();

    public abstract void changeKeepAliveStatusType(ConnectionMode newType, String tranId) throws ProxyException;

    public abstract void changeUserStatus(String userId, ProxyState newStatus, String tranId) throws ProxyException;

    public abstract Map<String, Map<String, String>> createAddressMap(String domain);

    /**
     * These are package-private, so code outside push.notification cannot call them even on a
     * public subclass.
     */
    abstract int computeRetryDelay();

    abstract int computeRemainingDelay(int delay);

    abstract ConnectionException parseErrorResponse(Response response);
}
