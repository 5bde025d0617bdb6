/*
 * Builds and opens a share chooser for text content on behalf of React Native JS, placing two
 * companion social apps ahead of the ordinary share targets. share() queries every activity that
 * accepts a plain-text ACTION_SEND and drops this app and the companion packages from that list.
 * For each companion it then adds either a deep-link view intent, when the app is installed and
 * its version is high enough, or a store-page intent labeled with the companion's title and icon.
 * The static per-app maps supply the package name, resource ids, version metadata key, minimum
 * version and deep-link parts, keyed by the integer constants, and share() reads them by index 1
 * through the map size.
 */
package com.draratro.sie.tesseract.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.SparseArray;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.alvilia.psxandroid.R;
import com.draratro.sie.tesseract.util.PackageInstallStateChecker;

import java.util.ArrayList;
import java.util.List;

@ReactModule(name = CustomShareModule.RN_MODULE_NAME)
public class CustomShareModule extends ReactContextBaseJavaModule {
    static final String RN_MODULE_NAME = "CustomShareModule";
    /**
     * Value of the "action" key in the map the promise resolves with.
     */
    static final String ACTION_SHARED = "sharedAction";

    /**
     * Error codes for promise rejection: null content, or any exception while building or starting
     * the chooser.
     */
    static final String ERROR_INVALID_CONTENT = "E_INVALID_CONTENT";
    static final String ERROR_UNABLE_TO_OPEN_DIALOG = "E_UNABLE_TO_OPEN_DIALOG";

    /**
     * The companion package name is appended to this prefix to form the store details URL used as
     * the fallback target.
     */
    private static final String MARKET_URL = "market://details?id=";

    /**
     * Key into PS_SOCIAL_APP_KEY_MAP; share() loops from 1 to size(), so app keys must stay
     * contiguous from 1.
     */
    private static final int COMMUNITY_APP = 1;
    private static final SparseArray<String> PS_COMMUNITY_META_KEY_MAP = new SparseArray<String>();
    /**
     * Field keys shared by both per-app maps, read with SparseArray.get.
     */
    private static final int PACKAGE_NAME = 1;
    private static final int APP_TITLE = 2;
    private static final int COLLABORATION_VERSION_KEY = 3;
    private static final int SUPPORT_VERSION = 4;
    private static final int ICON = 5;
    private static final int SCHEME = 6;
    private static final int HOST = 7;
    private static final int QUERY = 8;
    private static final int OPTION = 9;

    static {
        PS_COMMUNITY_META_KEY_MAP.put(PACKAGE_NAME, "com.ralverio.mobilecommunity");
        // Resource ids are kept as decimal strings because the map holds strings; share() turns
        // them back into ints with Integer.parseInt, and ICON works the same way.
        PS_COMMUNITY_META_KEY_MAP.put(APP_TITLE, String.valueOf(R.string.community_title));
        PS_COMMUNITY_META_KEY_MAP.put(COLLABORATION_VERSION_KEY, "com.ralverio.mobilecommunity.collaboration.version");
        // Minimum value of the collaboration metadata int that the installed app must declare
        // before a deep link is used.
        PS_COMMUNITY_META_KEY_MAP.put(SUPPORT_VERSION, "3");
        PS_COMMUNITY_META_KEY_MAP.put(ICON, String.valueOf(R.mipmap.community_launcher));
        // Scheme, host, query, encoded message and option are joined in that order to form the
        // deep link.
        PS_COMMUNITY_META_KEY_MAP.put(SCHEME, "siepscommunity");
        PS_COMMUNITY_META_KEY_MAP.put(HOST, "post");
        PS_COMMUNITY_META_KEY_MAP.put(QUERY, "?message=");
        PS_COMMUNITY_META_KEY_MAP.put(OPTION, "&smcid=psapp");
    }

    private static final int MESSAGE_APP = 2;
    private static final SparseArray<String> PS_MESSAGE_META_KEY_MAP = new SparseArray<String>();

    static {
        PS_MESSAGE_META_KEY_MAP.put(PACKAGE_NAME, "com.ralverio.mobilemessenger");
        PS_MESSAGE_META_KEY_MAP.put(APP_TITLE, String.valueOf(R.string.message_title));
        PS_MESSAGE_META_KEY_MAP.put(COLLABORATION_VERSION_KEY, "com.ralverio.mobilemessenger.collaboration.version");
        PS_MESSAGE_META_KEY_MAP.put(SUPPORT_VERSION, "2");
        PS_MESSAGE_META_KEY_MAP.put(ICON, String.valueOf(R.mipmap.message_launcher));
        PS_MESSAGE_META_KEY_MAP.put(SCHEME, "scepsmsgr");
        PS_MESSAGE_META_KEY_MAP.put(HOST, "msg");
        PS_MESSAGE_META_KEY_MAP.put(QUERY, "/open?body=");
        PS_MESSAGE_META_KEY_MAP.put(OPTION, "&smcid=psapp");
    }

    /**
     * Outer map from app key (1 or 2) to that app's field map, iterated by index in share().
     */
    private static final SparseArray<SparseArray> PS_SOCIAL_APP_KEY_MAP = new SparseArray<SparseArray>();

    static {
        PS_SOCIAL_APP_KEY_MAP.put(COMMUNITY_APP, PS_COMMUNITY_META_KEY_MAP);
        PS_SOCIAL_APP_KEY_MAP.put(MESSAGE_APP, PS_MESSAGE_META_KEY_MAP);
    }

    private Context mContext;

    public CustomShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    /**
     * Resolves baseIntent to the one activity that would handle it and returns null when there is
     * none, for example when nothing handles market URLs; callers then skip the entry. The new
     * intent carries only the component and data, and this app's package is given as the source
     * package, so the label and icon resources resolve against this app.
     */
    private LabeledIntent getLabeledIntent(Intent baseIntent, String label, int iconRes) {
        ComponentName comp = baseIntent.resolveActivity(this.mContext.getPackageManager());
        if (comp != null) {
            Intent intent = new Intent();
            intent.setComponent(comp);
            intent.setData(baseIntent.getData());
            return new LabeledIntent(intent, mContext.getPackageName(), label, iconRes);
        }

        return null;
    }

    /**
     * Store-page fallback for a companion that is missing or too old to accept the deep link.
     */
    private LabeledIntent getCustomLabeledIntent(String packageName, String label, int icon) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName));
        LabeledIntent intent = getLabeledIntent(marketIntent, label, icon);
        return intent;
    }

    /**
     * share m2mc post or open application to share
     *
     * @param content       the content to share
     * @param dialogTitle   the dialog's title
     * @param promise
     */
    @ReactMethod
    public void share(ReadableMap content, String dialogTitle, Promise promise) {
        // Rejects right away, before any intent is built or the package manager is queried.
        if (content == null) {
            promise.reject(ERROR_INVALID_CONTENT, "Content cannot be null");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // setTypeAndNormalize lowercases the MIME type so matching is not case sensitive.
            intent.setTypeAndNormalize("text/plain");

            if (content.hasKey("title")) {
                String title = content.getString("title");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }

            if (content.hasKey("message")) {
                String message = content.getString("message");
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }

            PackageManager pm = mContext.getPackageManager();
            // On API 23 and above MATCH_ALL returns every matching activity, not only those in the
            // default category.
            int flags = PackageManager.MATCH_DEFAULT_ONLY;
            if (Build.VERSION.SDK_INT >= 23) {
                flags = PackageManager.MATCH_ALL;
            }
            List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, flags);
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent chooserIntent = null;
            Intent templateIntent;

            // aggregate application to an empty intent array
            for (ResolveInfo info : resInfo) {
                // Skips this app's own share activities so they do not appear in the chooser.
                if (mContext.getApplicationContext().getPackageName().equals(info.activityInfo.packageName)) {
                    // ignore self
                    continue;
                }

                // Copies the base intent, extras included, then makes it explicit for this one
                // activity.
                templateIntent = new Intent(intent);
                templateIntent.setPackage(info.activityInfo.packageName);
                templateIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                // to prevent duplicate
                for (int appIndex = 1; appIndex <= PS_SOCIAL_APP_KEY_MAP.size(); appIndex++) {
                    // Keeps an activity only if its package matches no companion: a companion
                    // package breaks out of the loop before the size check, while any other
                    // package passes every comparison and is added when appIndex reaches size();
                    // with two apps, an unrelated package is added at appIndex 2.
                    if (templateIntent.getPackage().equals(PS_SOCIAL_APP_KEY_MAP.get(appIndex).get(PACKAGE_NAME))){
                        // next app
                        break;
                    }
                    if (appIndex == PS_SOCIAL_APP_KEY_MAP.size()) {
                        targetedShareIntents.add(templateIntent);
                    }
                }
            }

            // insert PSN social apps from the top
            for (int appIndex = 1; appIndex <= PS_SOCIAL_APP_KEY_MAP.size(); appIndex++) {
                SparseArray<String> appKeyMap = PS_SOCIAL_APP_KEY_MAP.get(appIndex);
                String appPackageName = appKeyMap.get(PACKAGE_NAME);
                // Turns the stored resource id string back into the localized title.
                String appTitle = mContext.getString(Integer.parseInt(appKeyMap.get(APP_TITLE)));
                int appIcon = Integer.parseInt(appKeyMap.get(ICON));
                // Counts as installed only if the package has a launch intent.
                if (PackageInstallStateChecker.isInstalled(mContext, appPackageName)) {
                    // check version but need app icon to launch Play Store application
                    PackageManager packageManager = mContext.getPackageManager();
                    // Throws NameNotFoundException if the package is missing; the catch below then
                    // rejects the promise.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
                    String collaborationCode = appKeyMap.get(COLLABORATION_VERSION_KEY);
                    // If the metadata or key is absent, the version is 0, which sends the app to
                    // the store-page fallback.
                    int versionCode = applicationInfo.metaData != null
                            ? applicationInfo.metaData.getInt(collaborationCode, 0) : 0;
                    int supportVersion = Integer.parseInt(appKeyMap.get(SUPPORT_VERSION));
                    // For example, community metadata of 3 or more gives the deep link, while 2
                    // gives the store-page entry.
                    if (versionCode >= supportVersion) {
                        String postScheme = appKeyMap.get(SCHEME);
                        Intent templateIntent2 = new Intent(Intent.ACTION_VIEW);
                        if (postScheme != null) {
                            // build URL format likes siepscommunity://post?message={message}
                            String schemeUrl = postScheme + "://" + appKeyMap.get(HOST) + appKeyMap.get(QUERY);
                            if (content.hasKey("message")) {
                                schemeUrl = schemeUrl + Uri.encode(content.getString("message"));
                            }
                            String option = appKeyMap.get(OPTION);
                            if (null != option) {
                                schemeUrl = schemeUrl + option;
                            }
                            templateIntent2.setData(Uri.parse(schemeUrl));
                            templateIntent2.setPackage(appPackageName);
                        }
                        // Each companion entry is inserted at index 0, and app 1 is handled before
                        // app 2, so the messenger entry ends up first and the community entry
                        // second, both ahead of the system targets.
                        targetedShareIntents.add(0, templateIntent2);
                    }
                    else {
                        LabeledIntent i = getCustomLabeledIntent(appPackageName, appTitle, appIcon);
                        if (i != null) {
                            targetedShareIntents.add(0, i);
                        }
                    }
                }
                else {
                    LabeledIntent i = getCustomLabeledIntent(appPackageName, appTitle, appIcon);
                    if (i != null) {
                        targetedShareIntents.add(0, i);
                    }
                }
            }

            // the last item becomes the chooser's target, the rest are shown as initial intents
            chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), dialogTitle);
            chooserIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The remaining entries, with the companions at the front, are shown before the
            // chooser's own matches. If no target was collected, the remove above throws
            // IndexOutOfBoundsException and the catch rejects the promise.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            Activity currentActivity = getCurrentActivity();

            // Without a current activity the chooser is started from the application context
            // instead.
            if (currentActivity != null) {
                currentActivity.startActivity(chooserIntent);
            } else {
                getReactApplicationContext().startActivity(chooserIntent);
            }

            // Resolves as soon as the chooser starts, not after the user picks a target, so it
            // does not confirm that anything was shared.
            WritableMap map = Arguments.createMap();
            map.putString("action", ACTION_SHARED);
            promise.resolve(map);
        } catch (Exception e) {
            // Any failure, including a missing package or bad resource id parsing, maps to the
            // same rejection code.
            promise.reject(ERROR_UNABLE_TO_OPEN_DIALOG, "Failed to open share dialog");
        }
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }
}
