/*
 * Implements AuthConfig with a fixed single SSO_SERVICE account entry, a mutable account id, and
 * an SsoConfig created once in the constructor. getToken returns null and onResult ignores its
 * input. SsoConfig holds one certificate hash string and a listener that drops every event and
 * error, and it returns null for any socket factory request.
 */
package app.sso;

import android.content.Context;
import android.os.Bundle;

import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.Authenticator;
import auth.ui.EventListener;
import auth.ui.SsoServiceConfig;

import token.Token;
import auth.AuthConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

public class SsoSession implements AuthConfig {

    private final SsoServiceConfig config;
    private String accountId;

    public SsoSession(Context context, String accountId) {
        // The id is set before config exists; setAccountId only writes the field, so this order
        // has no effect on the result.
        setAccountId(accountId);

        config = new SsoConfig(context);
    }

    @Override
    public List<AccountInfo> getServices() {
        // A new list is built on every call, so a caller can modify it without affecting later
        // calls.
        List<AccountInfo> infos = new ArrayList<>();
        infos.add(new AccountInfo(AccountType.SSO_SERVICE));
        return infos;
    }

    @Override
    public Token getToken() {
        return null;
    }

    @Override
    public String getAccountId() {
        return this.accountId;
    }

    @Override
    public SsoServiceConfig getConfig() {
        return this.config;
    }

    @Override
    public void onResult(Authenticator.ResultType type, Bundle info) {
    }

    @Override
    public void setAccountId(String value) {
        this.accountId = value;
    }

    static final class SsoConfig extends SsoServiceConfig {

        private final Set<String> certificateHashes;
        private final NoOpEventListener eventListener;

        public SsoConfig(Context context) {
            certificateHashes = new HashSet<>();
            certificateHashes.add("AC8E2694519FD54D3A3F92086B629DCA8FDFFE89");
            eventListener = new NoOpEventListener();
        }

        @Override
        public EventListener getEventListener() {
            return eventListener;
        }

        /**
         * Delegates to the superclass, so the name is whatever SsoServiceConfig supplies.
         */
        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public SSLSocketFactory getSocketFactory(String s) {
            return null;
        }

        @Override
        public Set<String> getCertificateHashes() {
            // Returns a copy, so callers cannot change the stored set; each call allocates a new
            // set.
            Set<String> hashes = new HashSet<>();
            hashes.addAll(certificateHashes);
            return hashes;
        }

        private static final class NoOpEventListener implements EventListener {
            @Override
            public void onEvent(String s, Map<String, Object> map) {
            }

            @Override
            public void onError(String s, Map<String, Object> map) {
            }
        }
    }
}
