/*
 * Gives the same two network permissions, and an account with an empty name, whatever context is
 * passed.
 */
package auth.common;

import android.Manifest;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * What every SSO delegate needs whatever its type: the permissions of its HTTP calls and network
 * watch, and the account used when a call names none.
 */
public final class DefaultPermissions {

    public static List<String> getPermissions(Context context) {
        // Arrays.asList gives a fixed-size list, so callers cannot add permissions to it.
        return Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** No duid given: the default account has an empty name. */
    public static DefaultAccount getDefaultAccount(Context context) {
        return new DefaultAccount("");
    }

    public static final class DefaultAccount {
        private final String name;

        /**
         * The constructor is package-private, so accounts are only created inside this package.
         */
        DefaultAccount(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
