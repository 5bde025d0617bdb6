/*
 * A singleton with a private constructor. Each host gets the default factory of
 * HttpsURLConnection.
 */
package ssl;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets per host. No certificate pins are configured in this app, so every host gets the
 * platform's trusted certificates.
 */
public final class SSLCertificatesManager {
    private static final SSLCertificatesManager INSTANCE = new SSLCertificatesManager();

    private SSLCertificatesManager() {
    }

    public static SSLCertificatesManager getInstance() {
        return INSTANCE;
    }

    public SSLSocketFactory getSSLSocketFactory(String host) {
        // The same process-wide default factory is returned for every host.
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
