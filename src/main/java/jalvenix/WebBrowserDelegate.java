/*
 * Checks its AccountInfo type when built, reports itself always available with no subtype, and
 * builds a WebAccountManager for each sign-in.
 */
package jalvenix;

import android.content.Context;

import auth.ui.AccountInfo;
import auth.ui.AccountType;

import core.ActivityResolver;

import sso.SsoCallbackWrapper;
import sso.SsoDelegate;
import sso.SsoDelegateInfo;

import java.util.List;

/**
 * Delegate info for the WEB_BROWSER type: available once its browser activities are declared; its
 * delegate is WebAccountManager.
 */
public final class WebBrowserDelegate extends SsoDelegateInfo {

    public WebBrowserDelegate(Context context, AccountInfo info, ActivityResolver activityResolver) {
        // super must come first in Java, so the type check runs after the base class already holds
        // info.
        super(info, new BrowserActivityRegistry(activityResolver));
        // Any type other than WEB_BROWSER throws IllegalArgumentException, so this class never
        // holds another delegate's info.
        if (info.getType() != AccountType.WEB_BROWSER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected boolean checkAvailability(Context context) {
        return true;
    }

    @Override
    public boolean hasSubType() {
        return false;
    }

    @Override
    protected SsoDelegate newDelegate(Context context, List<SsoDelegateInfo> infoList, int currentIndex, SsoCallbackWrapper callback) {
        // Each call builds a new manager, handing it the whole info list, this entry's index and
        // the callback.
        return new WebAccountManager(context, infoList, currentIndex, callback);
    }
}
