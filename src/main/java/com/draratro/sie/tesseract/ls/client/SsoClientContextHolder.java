package com.draratro.sie.tesseract.ls.client;

import android.content.Context;

import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederClientContext;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;

/**
 * Process-wide holder. getContext returns null until initialize has run, and each initialize call
 * replaces the previous context.
 */
public final class SsoClientContextHolder {

    private static LandspeederClientContext sContext;

    public static void initialize(Context context) {
        setupContext(context);
    }

    private static void setupContext(Context context) {
        sContext = new SsoClientContext(context);

        // Both calls set static SSO library configuration. A null attribute is never passed on.
        SsoClientManager.setLog(sContext.getLogger());

        SsoClientAttribute attribute = sContext.getSsoClientAttribute();
        if (attribute != null) {
            SsoClientConfiguration.setAttribute(attribute);
        }
    }

    public static LandspeederClientContext getContext() {
        return sContext;
    }
}
