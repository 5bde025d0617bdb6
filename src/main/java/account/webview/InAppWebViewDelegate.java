/*
 * Describes the in-app web view sign-in to the SSO delegate machinery. The base class is given the
 * account info and a WebViewAccountFactory built on the activity resolver. newDelegate then builds
 * the WebViewAccountManager that runs the sign-in at its index in the delegate list, reporting
 * through the callback wrapper.
 */
package account.webview;

import android.content.Context;

import auth.ui.AccountInfo;
import auth.ui.AccountType;

import core.ActivityResolver;

import sso.SsoCallbackWrapper;
import sso.SsoDelegate;
import sso.SsoDelegateInfo;

import java.util.List;

/**
 * Delegate info for the INAPP_WEBVIEW type: available once its redirect activity is declared; its
 * delegate is WebViewAccountManager.
 */
public final class InAppWebViewDelegate extends SsoDelegateInfo {

    public InAppWebViewDelegate(Context context, AccountInfo info, ActivityResolver activityResolver) {
        // Java runs super first, so the factory is built even when the type check below rejects
        // the info.
        super(info, new WebViewAccountFactory(activityResolver));
        if (info.getType() != AccountType.INAPP_WEBVIEW) {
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
        return new WebViewAccountManager(context, infoList, currentIndex, callback);
    }
}
