/*
 * Gives the SSO library this app's client settings. The service config's certificate hash set is
 * the inherited set plus one extra entry. Its TLS socket factory comes from TrustKit, and its
 * event listener passes library events on to the analytics dispatcher. The outer context also
 * builds the account spec list and exposes the config, so SsoClientContextHolder or the React
 * module can register it with ConfigRegistry.
 */
package com.draratro.sie.tesseract.ls.client;

import android.content.Context;
import android.os.Bundle;

import com.datatheorem.android.trustkit.TrustKit;
import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederClientContext;
import com.draratro.sie.tesseract.ls.react.module.sso.events.LsAnalyticsEventDispatcher;

import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.Authenticator;
import auth.ui.EventListener;
import auth.ui.SsoServiceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

import token.Token;

public class SsoClientContext implements LandspeederClientContext {

    /**
     * Final and set to null, so getLogger always returns null and callers hand that null to
     * Authenticator.setResultHandler.
     */
    private final Token mLogger = null;

    /**
     * Built once in the constructor; getSsoClientAttribute returns this same instance on every
     * call.
     */
    private final SsoServiceConfig mSsoClientAttribute;

    public SsoClientContext(Context context) {
        mSsoClientAttribute = new CustomSsoClientAttribute(context);
    }

    @Override
    public Token getLogger() {
        return mLogger;
    }

    @Override
    public SsoServiceConfig getSsoClientAttribute() {
        return mSsoClientAttribute;
    }

    @Override
    public List<AccountInfo> createSsoSpecList() {
        List<AccountInfo> specList = new ArrayList<>();
        specList.add(new AccountInfo(AccountType.SSO_SERVICE));
        return specList;
    }

    @Override
    public void onResult(Authenticator.ResultType eventType, Bundle eventData) {
    }

    final static class CustomSsoClientAttribute extends SsoServiceConfig {

        private final Set<String> mAdditionalFingerprintSet = new HashSet<>();

        private final AnalyticsEventHandler mAnalyticsEventHandler = new AnalyticsEventHandler();

        public CustomSsoClientAttribute(Context context) {
            // extra signature fingerprint accepted alongside the default set
            this.mAdditionalFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");

        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public EventListener getEventListener() {
            return mAnalyticsEventHandler;
        }

        @Override
        public Set<String> getCertificateHashes() {
            Set<String> fingerprintSet = new HashSet<>();
            fingerprintSet.addAll(super.getCertificateHashes());
            fingerprintSet.addAll(mAdditionalFingerprintSet);
            return fingerprintSet;
        }

        @Override
        public SSLSocketFactory getSocketFactory(String algorithm) {
            return TrustKit.getInstance().getSSLSocketFactory(algorithm);
        }

        private final static class AnalyticsEventHandler implements EventListener {

            @Override
            public void onEvent(String event, Map<String, Object> attributes) {
                // Regular library events are sent as state events.
                LsAnalyticsEventDispatcher.INSTANCE.dispatchStateEvent(event, attributes);
            }

            @Override
            public void onError(String event, Map<String, Object> attributes) {
                // Library errors are sent as action events, not as state events.
                LsAnalyticsEventDispatcher.INSTANCE.dispatchActionEvent(event, attributes);
            }
        }
    }
}
