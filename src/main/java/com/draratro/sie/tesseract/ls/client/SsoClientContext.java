package com.draratro.sie.tesseract.ls.client;

import android.content.Context;
import android.os.Bundle;

import com.datatheorem.android.trustkit.TrustKit;
import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederClientContext;
import com.draratro.sie.tesseract.ls.react.module.sso.events.LsAnalyticsEventDispatcher;
import com.draratro.snei.np.android.sso.client.AnalyticsEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.share.logging.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

/**
 * Supplies this app's SSO client setup: a single SSO_SERVICE spec and a client attribute that adds
 * an extra accepted signature fingerprint and routes TLS through TrustKit.
 */
public class SsoClientContext implements LandspeederClientContext {

    private final Log mLogger = null;

    private final SsoClientAttribute mSsoClientAttribute;

    public SsoClientContext(Context context) {
        mSsoClientAttribute = new CustomSsoClientAttribute(context);
    }

    @Override
    public Log getLogger() {
        return mLogger;
    }

    @Override
    public SsoClientAttribute getSsoClientAttribute() {
        return mSsoClientAttribute;
    }

    @Override
    public List<SsoSpec> createSsoSpecList() {
        List<SsoSpec> specList = new ArrayList<>();
        specList.add(new SsoSpec(SsoType.SSO_SERVICE));
        return specList;
    }

    @Override
    public void onExternalSsoEvent(SsoClientManager.SsoEventType eventType, Bundle eventData) {
    }

    /**
     * Client attribute handed to the SSO library's static configuration through
     * SsoClientContextHolder or LandspeederModule.
     */
    final static class CustomSsoClientAttribute extends SsoClientAttribute {

        private final Set<String> mAdditionalFingerprintSet = new HashSet<>();

        private final AnalyticsEventHandler mAnalyticsEventHandler = new AnalyticsEventHandler();

        public CustomSsoClientAttribute(Context context) {
            // extra signature fingerprint accepted alongside the default set
            this.mAdditionalFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");

        }

        @Override
        public String getPackageName() {
            return super.getPackageName();
        }

        @Override
        public AnalyticsEventListener getAnalyticsEventListener() {
            return mAnalyticsEventHandler;
        }

        /**
         * Returns the union of the library's default fingerprints and the extra ones. HashSet
         * drops duplicates, and building a fresh set leaves both sources unchanged.
         */
        @Override
        public Set<String> getSignatureFingerprintSet() {
            Set<String> fingerprintSet = new HashSet<>();
            fingerprintSet.addAll(super.getSignatureFingerprintSet());
            fingerprintSet.addAll(mAdditionalFingerprintSet);
            return fingerprintSet;
        }

        @Override
        public SSLSocketFactory getSSLSocketFactory(String algorithm) {
            return TrustKit.getInstance().getSSLSocketFactory(algorithm);
        }

        /**
         * Forwards SSO library analytics to the shared dispatcher and keeps state events separate
         * from action events.
         */
        private final static class AnalyticsEventHandler implements AnalyticsEventListener {

            @Override
            public void onTrackState(String event, Map<String, Object> attributes) {
                LsAnalyticsEventDispatcher.INSTANCE.dispatchStateEvent(event, attributes);
            }

            @Override
            public void onTrackAction(String event, Map<String, Object> attributes) {
                LsAnalyticsEventDispatcher.INSTANCE.dispatchActionEvent(event, attributes);
            }
        }
    }
}
