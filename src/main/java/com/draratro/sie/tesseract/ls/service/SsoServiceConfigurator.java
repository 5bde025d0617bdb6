/*
 * Registers a custom SSO service attribute with SsoServiceConfiguration when initialize() is
 * called. The attribute hands out the same analytics listener and caller validator each time it is
 * asked for them. The listener forwards state and action events unchanged to the
 * AnalyticsEventTracker singleton. Socket factories are obtained per host from TrustKit, so
 * certificate pinning follows TrustKit's configuration.
 */
package com.draratro.sie.tesseract.ls.service;

import com.datatheorem.android.trustkit.TrustKit;
import com.draratro.sie.tesseract.adobemobile.AnalyticsEventTracker;
import com.draratro.snei.np.android.sso.service.AnalyticsEventListener;
import com.draratro.snei.np.android.sso.service.SsoServiceAttribute;
import com.draratro.snei.np.android.sso.service.SsoServiceCallerValidator;
import com.draratro.snei.np.android.sso.service.SsoServiceConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

/**
 * Configuration class for SsoService based service configuration API.
 */
public class SsoServiceConfigurator {

    public static void initialize() {
        // Each call installs a new attribute instance, so repeated calls replace the analytics
        // handler and validator with fresh objects.
        SsoServiceConfiguration.setSsoServiceAttribute(new CustomSsoServiceAttribute());
    }

    /**
     * Custom implementation of SsoServiceAttribute.
     */
    private static final class CustomSsoServiceAttribute extends SsoServiceAttribute {

        /**
         * Created once per attribute and returned by every getAnalyticsEventListener() call.
         */
        private final AnalyticsEventHandler mAnalyticsEventHandler = new AnalyticsEventHandler();

        private final SsoServiceCallerValidator mValidator = newCallerValidator();

        private static SsoServiceCallerValidator newCallerValidator() {
            return new SsoServiceCallerValidator();
        }

        public CustomSsoServiceAttribute() {
        }

        @Override
        public boolean isNpenvAllowed() {
            // Always reports false, whatever the caller asks.
            return false;
        }

        @Override
        public AnalyticsEventListener getAnalyticsEventListener() {
            return mAnalyticsEventHandler;
        }

        @Override
        public SsoServiceCallerValidator getSsoServiceCallerValidator() {
            return mValidator;
        }

        private static final Map<String, Set<String>> TRUSTED_FINGERPRINT_MAP = new HashMap<>();

        @Override
        public SSLSocketFactory getSSLSocketFactory(String host) {
            // HTTP Public Key Pinning is managed by TrustKit
            SSLSocketFactory socketFactory = TrustKit.getInstance().getSSLSocketFactory(host);

            return socketFactory;
        }

    }

    /**
     * Adds no filtering: each callback passes its name and context map straight to the tracker's
     * basic-context-data variant.
     */
    private static final class AnalyticsEventHandler implements AnalyticsEventListener {
        @Override
        public void onTrackState(String pageName, Map<String, Object> contextData) {
            AnalyticsEventTracker.getInstance().trackStateWithBasicContextData(pageName, contextData);
        }

        @Override
        public void onTrackAction(String actionName, Map<String, Object> contextData) {
            AnalyticsEventTracker.getInstance().trackActionWithBasicContextData(actionName, contextData);
        }
    }

}
