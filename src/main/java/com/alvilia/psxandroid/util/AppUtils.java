package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alvilia.psxandroid.provider.ProviderHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** Launch, intent and window helpers of the old screens. */
public final class AppUtils {

    private AppUtils() {
    }

    /** Starts the old app's launch screen afresh (it fetches the top JSON again). */
    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, ActivityResolver.getLaunchActivityClass(context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** The app's entry as the home screen starts it. */
    public static Intent getAppEntryIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The app already has a task to bring up. */
    public static boolean isAppReady(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return !am.getAppTasks().isEmpty();
    }

    /** A user is signed in (the signed-in user row names one). */
    public static boolean isSignedIn(Context context) {
        return !new ProviderHelper(context.getContentResolver()).getOnlineId().isEmpty();
    }

    /** The extras as one flat JSON object. */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return json;
    }

    /** The start comes from the SSO sign-in screen, which has transitions of its own. */
    public static boolean isSsoLaunch(Bundle bundle) {
        return bundle != null && "SsoServiceWebViewActivity".equals(bundle.getString("from"));
    }

    /** On resume: a screen without a tablet variant follows the tablet settings on a tablet. */
    public static void updateWindowState(Activity activity) {
        if (DeviceUtil.isTablet(activity)) {
            DeviceUtil.applyTabletSettings(activity);
        }
    }
}
