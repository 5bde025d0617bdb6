/*
 * Scans installed apps once per call and returns the first one whose meta-data has the protocol
 * key. That app either yields an SsoInfo or makes the call throw, and apps without the key are
 * skipped.
 */
package sso.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import auth.ui.AuthenticatorException2;
import auth.ui.InstallStatus;

/**
 * Finds the SSO service app: the installed package whose manifest carries the SSO service's
 * version meta-data (the values SsoService checks in its own manifest).
 */
public final class SsoInfoProvider {
    /**
     * The manifest meta-data keys that are read: the protocol version, which must be 2, and the
     * capability version, which defaults to 0.
     */
    private static final String PROTOCOL = "com.draratro.snei.np.android.sso.service.version.protocol";
    private static final String CAPABILITY = "com.draratro.snei.np.android.sso.service.version.capability";

    /**
     * Immutable. All fields are final and set only by the package-private constructor.
     */
    public static final class SsoInfo {
        public final InstallStatus status;
        public final int capabilityVersion;
        public final String packageName;
        /** The service app is a release build (not debuggable); else its sign-in flows are dry runs. */
        public final boolean production;

        SsoInfo(InstallStatus status, int capabilityVersion, String packageName, boolean production) {
            this.status = status;
            this.capabilityVersion = capabilityVersion;
            this.packageName = packageName;
            this.production = production;
        }
    }

    /** Null when no SSO service app is installed; a protocol other than 2 is a malformed one. */
    public static SsoInfo getServiceInfo(Context context) throws AuthenticatorException2 {
        // GET_META_DATA is needed, or metaData would be null for every app. If several apps carry
        // the key, the package manager's list order decides which one wins.
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (app.metaData == null || !app.metaData.containsKey(PROTOCOL)) {
                continue;
            }
            // The key is known to exist here, so -1 means its value is not an int. A protocol of 1
            // or 3 throws just as that case does.
            if (app.metaData.getInt(PROTOCOL, -1) != 2) {
                throw new AuthenticatorException2(AuthenticatorException2.ErrorType.MalformedAuthenticator, app.packageName);
            }
            // An app that is installed but disabled is still returned, marked
            // INSTALLED_UNAVAILABLE.
            InstallStatus status = app.enabled ? InstallStatus.INSTALLED_AVAILABLE : InstallStatus.INSTALLED_UNAVAILABLE;
            // production is true only when the FLAG_DEBUGGABLE bit is clear. An app built with
            // debuggable=true gives false.
            return new SsoInfo(status, app.metaData.getInt(CAPABILITY, 0), app.packageName, (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
        }
        return null;
    }
}
