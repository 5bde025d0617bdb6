/*
 * A singleton wrapper over the analytics library: screens call initialize once, then report states
 * through track, trackScreen or trackState and actions through the trackAction overloads. Every
 * report passes through data(), which adds the current category. The lifecycle hooks forward only
 * resume and pause to the library. category is shared by all callers, so the last setCategory call
 * tags every later report until it is changed.
 */
package com.alvilia.psxandroid.analytics;

import java.util.HashMap;
import java.util.Map;

/** The old screens' usage tracking, through Adobe Mobile's analytics. */
public enum Analytics {
    INSTANCE;

    public enum Action {
        ACTION_PUSH_EV_LAUNCH, ACTION_LINK_EXIT, ACTION_REDEEM_CODE, ACTION_GUEST_LOGIN_CODE
    }

    public enum ScreenId {
        SS_ERROR, SCAN_GUEST_LOGIN_CODE_HINT, PEOPLE_SCAN_HELP, PEOPLE_EDIT_ADDFRIEND, PROFILE_IMAGE, PEOPLE_SCAN_BY_CAMERA,
        SCAN_GUEST_LOGIN_CODE, ORBIS_CONNECT_PIN, ORBIS_CONNECT_PASS, SS_OSK, SS_REMOTECON, SS_MAIN, SS_CANNOTDISPLAY
    }

    /**
     * Null until setCategory is called; while it is null, no category entry is added.
     */
    private String category;

    /** Adobe Mobile's setup: it needs the app's context before the first track. */
    public void initialize(android.content.Context context) {
        com.adobe.mobile.Config.setContext(context.getApplicationContext());
    }

    /** Counts a signed-in launch (kept in the app's settings) and tracks it with the count. */
    public void incrementLaunchCount(android.content.Context context) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        // A missing count reads as 0, so the first call records 1. commit writes synchronously
        // before tracking, and after two launches the action carries launchCount "2" as a string.
        int count = prefs.getInt("LAUNCH_COUNT", 0) + 1;
        prefs.edit().putInt("LAUNCH_COUNT", count).commit();
        trackAction("LaunchCount", java.util.Collections.singletonMap("launchCount", String.valueOf(count)));
    }

    public void trackAction(Action action, Map<String, ?> parameters) {
        // Enum actions are tracked under their constant name, for example ACTION_LINK_EXIT.
        trackAction(action.name(), parameters);
    }

    /** The page's category goes with each later state and action. */
    public void setCategory(String category) {
        this.category = category;
    }

    public void track(ScreenId screen, Map<String, ?> parameters) {
        trackState(screen.name(), parameters);
    }

    public void trackScreen(ScreenId screen) {
        // Even without parameters the state goes through data(), so it still carries the category
        // when one is set.
        trackState(screen.name(), java.util.Collections.<String, Object>emptyMap());
    }

    public void trackState(String state, Map<String, ?> parameters) {
        com.adobe.mobile.Analytics.trackState(state, data(parameters));
    }

    public void trackAction(String action, Map<String, ?> parameters) {
        com.adobe.mobile.Analytics.trackAction(action, data(parameters));
    }

    /** A screen comes to the front: Adobe Mobile's lifecycle data (launches, sessions) resumes. */
    public void onActivityResumed(android.app.Activity activity) {
        com.adobe.mobile.Config.collectLifecycleData(activity);
    }

    /** The screen leaves the front: Adobe Mobile's lifecycle session pauses. */
    public void onActivityPaused(android.app.Activity activity) {
        com.adobe.mobile.Config.pauseCollectingLifecycleData();
    }

    /** Adobe Mobile's lifecycle follows resume and pause only: a start, stop or rotation tells it nothing. */
    public void onActivityStarted(android.app.Activity activity) {
    }

    public void onActivityStopped(android.app.Activity activity) {
    }

    public void onActivityConfigurationChanged(android.app.Activity activity) {
    }

    private Map<String, Object> data(Map<String, ?> parameters) {
        // The caller's map is copied, so adding the category never changes it. A caller's own
        // "category" entry is overwritten by the one set here, and a null map throws in the
        // HashMap copy.
        Map<String, Object> data = new HashMap<String, Object>(parameters);
        if (category != null) {
            data.put("category", category);
        }
        return data;
    }
}
