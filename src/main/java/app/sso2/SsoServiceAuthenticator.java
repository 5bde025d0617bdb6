/*
 * Describes the SSO service as a delegate option that accepts only SSO_SERVICE account info. Its
 * availability check looks up the installed service and compares the service's capability version
 * with the one the account info requires. The check stores the looked-up service info, which
 * newDelegate later hands to SsoAccountService, so availability must be checked before a delegate
 * is created.
 */
package app.sso2;

import android.content.Context;

import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.AuthenticatorException2;
import auth.ui.InstallStatus;
import auth.ui.InsufficientCapabilityException;

import sso.SsoCallbackWrapper;
import sso.SsoDelegate;
import sso.SsoDelegateInfo;

import sso.info.SsoInfoProvider;

import app.util.Logger;

import java.util.List;

public final class SsoServiceAuthenticator extends SsoDelegateInfo {

    private static final String TAG = "c";

    private SsoInfoProvider.SsoInfo serviceInfo = null;

    /**
     * Constructor
     * @param info the account information.
     */
    public SsoServiceAuthenticator(Context context, AccountInfo info) {
        // The type check after super makes construction fail for any account type other than
        // SSO_SERVICE.
        super(info, null);
        if (info.getType() != AccountType.SSO_SERVICE) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected boolean checkAvailability(Context context)
            throws InsufficientCapabilityException, AuthenticatorException2 {
        if (!checkServiceCompatible(context)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean hasSubType() {
        return true;
    }

    @Override
    protected SsoDelegate newDelegate(
            Context context, List<SsoDelegateInfo> infoList, int internedFlags,
            SsoCallbackWrapper callback) {

        // serviceInfo is set only by checkServiceCompatible, so checkAvailability must run first;
        // this assert fires only when Java assertions are enabled.
        assert serviceInfo != null;

        return new SsoAccountService(context, infoList, internedFlags, callback, serviceInfo);
    }

    private boolean checkServiceCompatible(Context context)
        throws InsufficientCapabilityException, AuthenticatorException2 {

        try {
            // Check for the SSO Service APK availability.
            serviceInfo = SsoInfoProvider.getServiceInfo(context);
        } catch (AuthenticatorException2 e) {
            // A malformed package is logged at fatal level, and the same exception then passes on
            // to the caller of checkAvailability.
            Logger.fatalWithThrowable(
                    TAG, "Malformed SSO Service APK has been detected.", e);
            throw e;
        }

        // A service that cannot be found makes the delegate unavailable rather than raising an
        // error.
        if (serviceInfo == null) {
            return false;
        }

        // The SSO service APK is not installed or not available.
        if (!InstallStatus.INSTALLED_AVAILABLE.equals(serviceInfo.status)) {
            Logger.errorWithFormat(
                    TAG, "SSO service APK not installed. (status=%s)", serviceInfo.status);
            return false;
        }

        int required = getInfo().getCapabilityVersion();

        // An unspecified (0) capability version is always compatible.
        if (required == 0) {
            return true;
        }

        // The actual SSO service API capability is lower than required.
        if ((required <= 5 || serviceInfo.capabilityVersion < 5)
                && required > serviceInfo.capabilityVersion) {
            // Examples: required 3 with actual 2, or required 7 with actual 4, throw here;
            // required 5 with actual 7 passes on.
            Logger.errorWithFormat(
                    TAG, "Capability version is low. (required=%d, actual=%d)", required,
                    serviceInfo.capabilityVersion);
            throw new InsufficientCapabilityException(serviceInfo.packageName, AccountType.SSO_SERVICE);
        }

        // A service of capability version 5 or later does not accept required versions 1 to 4.
        if (serviceInfo.capabilityVersion >= 5
                && 1 <= required && required < 5) {
            // Example: required 3 with actual 6 passes the check above but throws here, while
            // required 5 with actual 7 is compatible.
            Logger.errorWithFormat(
                    TAG, "No longer compatible with previous version. (required=%d)", required);
            throw new InsufficientCapabilityException(serviceInfo.packageName, AccountType.SSO_SERVICE);
        }

        // Compatible.
        return true;
    }

}
