/*
 * Turns a launch-various-view URI into a start of SelectActivity, carrying all intent extras as
 * one URL-encoded JSON string, then finishes at once with no transition. onCreate calls
 * extractLaunchBundle, which returns null for any other host or on any exception. Only a non-null
 * bundle reaches launchSelectActivity.
 */
package com.alvilia.psxandroid.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/**
 * activity to launch from messenger
 */
public class LaunchFromMessengerActivity extends BaseActivity {

    private static final String logTag = LaunchFromMessengerActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);

        try {
            // The app is marked as not in the foreground before anything is launched.
            AppState.setInForeground(false);

            Intent intent = getIntent();
            Bundle bundle;
            bundle = extractLaunchBundle(intent);
            if (null != bundle) {
                launchSelectActivity(bundle);
            }
        } finally {
            // finish runs in the finally block, so the activity closes whether or not a launch
            // happened.
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * @param intent - Active intent that started this activity.
     * @return bundle for parsed parameters
     */
    private Bundle extractLaunchBundle(Intent intent) {
        try {
            Uri launchUri = intent.getData();
            if ((null != launchUri)) {
                Logger.d(logTag, "uri:" + launchUri.toString());

                String host = launchUri.getHost();
                // A URI with no host makes equalsIgnoreCase throw, and the catch below turns that
                // into a null result.
                if (equalsIgnoreCase(host, "launch-various-view")) {
                    Bundle extras = intent.getExtras();
                    JSONObject json = AppUtils.bundleToJson(extras);

                    Bundle bundle = new Bundle();

                    String jsonStr = json.toString();
                    // Removes the backslash of each escaped slash, so "\/" becomes "/"; other
                    // escapes are kept. The result is then URL-encoded as UTF-8.
                    jsonStr = jsonStr.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/");
                    jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
                    bundle.putString("jsonData", jsonStr);

                    return bundle;
                }
            }
        } catch (Exception e) {
            Logger.e(logTag, String.valueOf(e.getClass()) + ":" + e.getMessage());
        }

        return null;
    }

    private boolean equalsIgnoreCase(String s1, String s2) {
        // Lowercasing with Locale.ENGLISH keeps the comparison independent of the device locale;
        // s1 must not be null.
        return s1.toLowerCase(Locale.ENGLISH).equals(s2.toLowerCase(Locale.ENGLISH));
    }

    /**
     * launch select activity
     */
    private void launchSelectActivity(Bundle bundle) {
        Intent intent = new Intent(this, SelectActivity.class);

        // The bundle keeps jsonData and gains url, launchType and from keys beside it before being
        // copied into the intent.
        bundle.putString("url", "scecompcall://launchVariousView");
        bundle.putString("launchType", "launch-various-view");
        bundle.putString("from", LaunchFromMessengerActivity.class.getSimpleName());

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

}
