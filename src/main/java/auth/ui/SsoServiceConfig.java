package auth.ui;

import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

/**
 * How the app reaches the SSO service: its name, the certificate hashes it trusts, the socket
 * factory for a host and the listener of its events.
 */
public abstract class SsoServiceConfig {
    public String getName() {
        return AccountType.SSO_SERVICE.name();
    }

    /** The action and class of the SSO service a client binds (this app's SsoService entry in the manifest). */
    public String getAction() {
        return "com.draratro.snei.np.android.sso.service.action.BIND";
    }

    public String getServiceClassName() {
        return "com.draratro.snei.np.android.sso.service.SsoService";
    }

    public abstract EventListener getEventListener();

    public abstract SSLSocketFactory getSocketFactory(String host);

    /** The library's own certificate hashes (none here); a subclass adds the app's to them. */
    public Set<String> getCertificateHashes() {
        return new HashSet<>();
    }
}
