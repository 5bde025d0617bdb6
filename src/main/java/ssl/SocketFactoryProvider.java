/*
 * A singleton that returns the JVM's default TLS socket factory whatever the host.
 */
package ssl;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factories for the SSO service's hosts: the platform's, which checks certificates
 * against the system's trusted authorities.
 */
public class SocketFactoryProvider {
    private static final SocketFactoryProvider INSTANCE = new SocketFactoryProvider();

    public static SocketFactoryProvider getInstance() {
        return INSTANCE;
    }

    public SSLSocketFactory getSocketFactory(String host) {
        // getDefault is declared to return SocketFactory, hence the cast.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
