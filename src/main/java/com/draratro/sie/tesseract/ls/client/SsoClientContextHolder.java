/*
 * Creates the process-wide SSO client context and registers its result handler and service config
 * with the SSO library. getContext returns null until initialize has run.
 */
package com.draratro.sie.tesseract.ls.client;

import android.content.Context;

import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederClientContext;

import auth.ui.Authenticator;
import auth.ui.ConfigRegistry;
import auth.ui.SsoServiceConfig;

public final class SsoClientContextHolder {

    private static LandspeederClientContext sContext;

    public static void initialize(Context context) {
        setupContext(context);
    }

    private static void setupContext(Context context) {
        // Each call replaces the previous context and registers the new config again.
        sContext = new SsoClientContext(context);

        Authenticator.setResultHandler(sContext.getLogger());

        SsoServiceConfig attribute = sContext.getSsoClientAttribute();
        if (attribute != null) {
            ConfigRegistry.register(attribute);
        }
    }

    public static LandspeederClientContext getContext() {
        return sContext;
    }
}
