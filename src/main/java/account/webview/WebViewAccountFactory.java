/*
 * Builds a DependentActivityMap from the given resolver and a static list holding only
 * AuthRedirectActivity, which is filled once when the class loads.
 */
package account.webview;

import auth.ui.AuthRedirectActivity;

import android.app.Activity;

import core.ActivityResolver;

import sso.DependentActivityMap;

import java.util.ArrayList;
import java.util.List;

final class WebViewAccountFactory extends DependentActivityMap {
    private static final List<Class<? extends Activity>> webViewActivities = new ArrayList<>();

    static {
        webViewActivities.add(AuthRedirectActivity.class);
    }

    public WebViewAccountFactory(ActivityResolver activityResolver) {
        super(activityResolver, webViewActivities);
    }
}
