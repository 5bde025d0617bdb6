/*
 * Routes a deep-link URI to the matching screen and then finishes with no transition. onCreate
 * tries the hosts launch, userProfile, myProfile and notification in that order and acts on the
 * first whose bundle builder returns non-null. The first three builders turn the query parameters
 * into URL-encoded JSON under jsonData, while notification passes the intent's extras on. Profile
 * links and most notifications go to SelectActivity with a url key naming the target. App-start
 * paths open TopActivity or the app's entry intent, depending on AppUtils.isAppReady. Any
 * exception is logged and the activity still finishes.
 */
package com.alvilia.psxandroid.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity to launch from other activity
 */
public class LaunchFromOtherActivity extends BaseActivity {

    private static final String logTag = LaunchFromOtherActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            AppState.setInForeground(false);

            Bundle bundle = null;
            // Each builder returns null unless the URI host matches, so at most one branch runs. A
            // URI without a host throws in equalsIgnoreCase and ends in the catch.
            if (null != (bundle = bundleForLaunch(getIntent()))) {
                launchMainView(bundle);
            } else if (null != (bundle = bundleForUserProfile(getIntent()))) {
                launchUserProfile(bundle);
            } else if (null != (bundle = bundleForMyProfile(getIntent()))) {
                launchMyProfile(bundle);
            } else if (null != (bundle = bundleForNotification(getIntent()))) {
                handlePushNotification(bundle);
            }
        } catch (Exception e) {
            Logger.e(logTag, String.valueOf(e.getClass()) + ":" + e.getMessage());
        } finally {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * @param intent - Active intent that started this activity.
     * @return bundle for selected activity specification
     */
    private Bundle bundleForLaunch(Intent intent) throws UnsupportedEncodingException,
                                                         JSONException {
        Uri uri = intent.getData();
        if ((null != uri)) {
            Logger.d(logTag, "uri:" + uri.toString());

            String host = uri.getHost();
            if (equalsIgnoreCase(host, "launch")) {
                Bundle bundle = new Bundle();
                // Each query parameter becomes a JSON string field holding its first value; for
                // example, ?id=abc&n=2 gives {"id":"abc","n":"2"}.
                Set<String> names = uri.getQueryParameterNames();
                if (null != names) {
                    JSONObject json = new JSONObject();
                    for (String name : names) {
                        String value = uri.getQueryParameter(name);
                        json.put(name, value);
                    }

                    String jsonStr = json.toString();
                    // Escaped slashes lose their backslash, so "a\/b" becomes "a/b", while an
                    // escaped backslash before a slash is kept; the string is then URL-encoded as
                    // UTF-8.
                    jsonStr = jsonStr.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/");
                    jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
                    bundle.putString("jsonData", jsonStr);
                }
                // A host match always returns a bundle, possibly without jsonData, so no later
                // builder is tried.
                return bundle;
            }
        }
        return null;
    }

    /**
     * @param intent - Active intent that started this activity.
     * @return bundle for selected activity specification
     */
    private Bundle bundleForUserProfile(Intent intent) throws UnsupportedEncodingException,
                                                              JSONException {
        Uri uri = intent.getData();
        if ((null != uri)) {
            Logger.d(logTag, "uri:" + uri.toString());

            String host = uri.getHost();
            // Same conversion as bundleForLaunch, for the userProfile host.
            if (equalsIgnoreCase(host, "userProfile")) {
                Bundle bundle = new Bundle();
                Set<String> names = uri.getQueryParameterNames();
                if (null != names) {
                    JSONObject json = new JSONObject();
                    for (String name : names) {
                        String value = uri.getQueryParameter(name);
                        json.put(name, value);
                    }

                    String jsonStr = json.toString();
                    jsonStr = jsonStr.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/");
                    jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
                    bundle.putString("jsonData", jsonStr);
                }
                return bundle;
            }
        }
        return null;
    }

    /**
     * @param intent - Active intent that started this activity.
     * @return bundle for selected activity specification
     */
    private Bundle bundleForMyProfile(Intent intent) throws UnsupportedEncodingException,
                                                            JSONException {
        Uri uri = intent.getData();
        if ((null != uri)) {
            Logger.d(logTag, "uri:" + uri.toString());

            String host = uri.getHost();
            // Same conversion as bundleForLaunch, for the myProfile host.
            if (equalsIgnoreCase(host, "myProfile")) {
                Bundle bundle = new Bundle();
                Set<String> names = uri.getQueryParameterNames();
                if (null != names) {
                    JSONObject json = new JSONObject();
                    for (String name : names) {
                        String value = uri.getQueryParameter(name);
                        json.put(name, value);
                    }

                    String jsonStr = json.toString();
                    jsonStr = jsonStr.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/");
                    jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
                    bundle.putString("jsonData", jsonStr);
                }
                return bundle;
            }
        }
        return null;
    }

    /**
     * @param intent - Active intent that started this activity.
     * @return bundle for notification specification
     */
    private Bundle bundleForNotification(Intent intent) {
        Uri uri = intent.getData();
        if ((null != uri)) {
            Logger.d(logTag, "uri:" + uri.toString());

            String host = uri.getHost();
            if (equalsIgnoreCase(host, "notification")) {
                // The extras are passed on unchanged; if they are null, onCreate runs no handler.
                return intent.getExtras();
            }
        }

        return null;
    }

    private boolean equalsIgnoreCase(String s1, String s2) {
        return s1.toLowerCase(Locale.ENGLISH).equals(s2.toLowerCase(Locale.ENGLISH));
    }

    /**
     * handle push notification.
     */
    private void handlePushNotification(Bundle bundle) {
        // A missing NOTIFICATION_KIND falls back to "0", which takes the default branch below.
        String kind = "0";
        kind = bundle.getString("NOTIFICATION_KIND", kind);

        /* tracking */
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The kind is tracked as "n" plus its value (kind 41 gives msgid n41). This happens before
        // parsing, so a non-numeric kind is still tracked and then throws into onCreate's catch.
        parameters.put("msgid", "n" + kind);
        Analytics.Action pushLaunchAction = Analytics.Action.ACTION_PUSH_EV_LAUNCH;
        Analytics.INSTANCE.trackAction(pushLaunchAction, parameters);

        int kindId = Integer.parseInt(kind);
        switch (kindId) {
            // Kinds 40 and 41 open the app as the launcher would: TopActivity in a fresh task when
            // the app is ready, otherwise its entry intent.
            case 40:
            case 41:
            {
                if (AppUtils.isAppReady(this)) {
                    Intent launchIntent = new Intent(this, TopActivity.class);
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);/*
                                                                             * Start the activity
                                                                             * with a new task
                                                                             */

                    launchIntent.putExtra("isTaskRoot", true);
                    startActivity(launchIntent);
                    // This break also skips the entry-intent launch below.
                    break;
                }
                startActivity(AppUtils.getAppEntryIntent(this));
                break;
            }
            default: {
                /* launch For Companion App. */
                launchMainViewFromPush(bundle);
                break;
            }
        }
    }

    /**
     * launch select activity for main view
     */
    private void launchMainView(Bundle bundle) {
        // Passes an empty page, so launchMainViewWithPage takes its app-start branch.
        launchMainViewWithPage("");
    }

    /**
     * launch select activity for main view
     *
     * @param page page to open, or empty to start the app normally
     */
    private void launchMainViewWithPage(String page) {
        // A null or empty page means a plain app start; a named page goes to SelectActivity with
        // the page in its extras.
        boolean from_pn_launch = (page == null || page.isEmpty());
        if (!from_pn_launch) {
            Intent intent = new Intent(this, SelectActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url", "scecompcall://launchMainViewFromOtherApp");
            bundle.putString("from", LaunchFromOtherActivity.class.getSimpleName());
            bundle.putString("page", page);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);
        } else {
            // A ready app gets TopActivity as a launcher start in a new task, marked isTaskRoot;
            // otherwise the app's entry intent is started.
            if (AppUtils.isAppReady(this)) {
                Intent intent = new Intent(this, TopActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);/*
                                                                 * Start the activity
                                                                 * with a new task
                                                                 */
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isTaskRoot", true);
                intent.putExtras(bundle);

                startActivity(intent);
            } else {
                startActivity(AppUtils.getAppEntryIntent(this));
            }
        }
    }

    /**
     * launch select activity for main view
     *
     * @param bundle notification extras
     */
    private void launchMainViewFromPush(Bundle bundle) {
        Intent intent = new Intent(this, SelectActivity.class);

        // The notification extras are reused and gain url and from keys before being copied into
        // the intent.
        bundle.putString("url", "scecompcall://launchMainViewFromPushNotification");
        bundle.putString("from", LaunchFromOtherActivity.class.getSimpleName());

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    /**
     * launch select activity
     *
     * @param bundle parsed launch parameters
     */
    private void launchUserProfile(Bundle bundle) {
        Intent intent = new Intent(this, SelectActivity.class);

        // Target key for a user profile; the parsed jsonData travels in the same bundle.
        bundle.putString("url", "scecompcall://launchMainViewForUserProfile");
        bundle.putString("from", LaunchFromOtherActivity.class.getSimpleName());

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    /**
     * launch select activity
     *
     * @param bundle parsed launch parameters
     */
    private void launchMyProfile(Bundle bundle) {
        Intent intent = new Intent(this, SelectActivity.class);

        // Target key for the user's own profile; the parsed jsonData travels in the same bundle.
        bundle.putString("url", "scecompcall://launchMainViewForMyProfile");
        bundle.putString("from", LaunchFromOtherActivity.class.getSimpleName());

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

}
