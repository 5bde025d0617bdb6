/*
 * A process-wide slot for one SsoServiceAttribute: set replaces the value, and get returns the
 * latest one, or null before any set.
 */
package com.draratro.snei.np.android.sso.service.internal.config;

import com.draratro.snei.np.android.sso.service.SsoServiceAttribute;

/** Keeps the SSO service attribute that SsoServiceConfiguration was given, process wide. */
public final class SsoServiceAttributeHolder {
    /**
     * Because the field is volatile, a value set on one thread is seen by get on another without
     * locking.
     */
    private static volatile SsoServiceAttribute attribute;

    private SsoServiceAttributeHolder() {
    }

    public static void set(SsoServiceAttribute value) {
        attribute = value;
    }

    public static SsoServiceAttribute get() {
        return attribute;
    }
}
