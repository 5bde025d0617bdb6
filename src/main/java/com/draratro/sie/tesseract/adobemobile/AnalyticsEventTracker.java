/*
 * Wraps the Adobe Mobile SDK behind a process-wide singleton. initialize must run with a Context
 * before getInstance returns a non-null tracker, and the constructor registers the application
 * context with the SDK's Config. Tracking calls go straight to Analytics, or first pass through
 * injectBasicContextData, which adds orientation and the current user identifier when the caller's
 * map lacks them. Visitor identity and the opt-in or opt-out privacy status are set through Config
 * and Visitor.
 */
package com.draratro.sie.tesseract.adobemobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.adobe.mobile.Visitor;
import com.adobe.mobile.VisitorID;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventTracker {
    /**
     * Null until the first initialize call, and replaced by a new tracker on every later call.
     */
    private static AnalyticsEventTracker sInstance = null;

    private final Context mApplicationContext;

    public static void initialize(Context applicationContext) {
        sInstance = new AnalyticsEventTracker(applicationContext);
    }

    public static AnalyticsEventTracker getInstance() {
        return sInstance;
    }

    private AnalyticsEventTracker(Context applicationContext) {
        // Stores the application context rather than the passed one, so it outlives any single
        // Activity; getOrientationData reads its resources later.
        mApplicationContext = applicationContext.getApplicationContext();

        // Runs on every construction, so each initialize call registers the context with the SDK
        // again.
        Config.setContext(mApplicationContext);
    }

    public void collectLifecycleData(Activity activity) {
        Config.collectLifecycleData(activity);
    }

    public void pauseCollectingLifecycleData() {
        Config.pauseCollectingLifecycleData();
    }

    public void trackState(String aState, Map<String, Object> aData) {
        Analytics.trackState(aState, aData);
    }

    /**
     * Because it is bothersome to write basic common context data code, this API inject them if you don't set each of them.
     *
     * Adobe Mobile SDKに設定する共通項目を各APIに書くのが面倒なので、このAPIで自動補完する。
     */
    public void trackStateWithBasicContextData(String aState, Map<String, Object> aData) {
        // When aData is non-null, the injected keys are written into the caller's own map, which
        // must therefore be mutable.
        trackState(aState, injectBasicContextData(aData));
    }

    public void trackAction(String aAction, Map<String, Object> aData) {
        Analytics.trackAction(aAction, aData);
    }

    /**
     * Because it is bothersome to write basic common context data code, this API inject them if you don't set each of them.
     *
     * Adobe Mobile SDKに設定する共通項目を各APIに書くのが面倒なので、このAPIで自動補完する。
     */
    public void trackActionWithBasicContextData(String aAction, Map<String, Object> aData) {
        // Same injection as for states, including the mutation of a non-null aData.
        trackAction(aAction, injectBasicContextData(aData));
    }

    /* Visitor IDs */
    public void setUserIdentifier(final String aUserIdentifier) {
        Config.setUserIdentifier(aUserIdentifier);
    }

    public String getUserIdentifier() {
        return Config.getUserIdentifier();
    }

    public void syncUserIdentifier(final String aUserIdentifierName, final String aUserIdentifier, final int aAuthenticationState) {
        VisitorID.VisitorIDAuthenticationState authState;

        // Maps numeric states from JavaScript: 1 becomes authenticated and 2 becomes logged out.
        // Anything else, for example 0 or 3, becomes unknown.
        switch (aAuthenticationState) {
            case 1: authState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_AUTHENTICATED; break;
            case 2: authState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_LOGGED_OUT; break;
            default: authState = VisitorID.VisitorIDAuthenticationState.VISITOR_ID_AUTHENTICATION_STATE_UNKNOWN; break;
        }

        // Builds a single-entry map, so each call syncs exactly one identifier type. For example,
        // name "npid" with value "abc" gives {npid=abc}.
        final Map<String, String> identifiers = new HashMap<>();
        identifiers.put(aUserIdentifierName, aUserIdentifier);
        Visitor.syncIdentifiers(identifiers, authState);
    }

    private Map<String, Object> injectBasicContextData(Map<String, Object> aData) {

        Map<String, Object> ret;
        if (aData != null) {
            // Reuses the caller's map instead of copying it, so the insertions below are visible
            // to the caller.
            ret = aData;
        } else {
            ret = new HashMap<>();
        }

        /* Injects common data. */

        // Vars.orientation
        if (!ret.containsKey("orientation")) {
            // Added only when the key is absent, so an orientation supplied by the caller takes
            // precedence.
            ret.put("orientation", getOrientationData());
        }

        // Vars.member.npid
        if (!ret.containsKey("member.npid")) {
            final String userId = getUserIdentifier();
            // Leaves the key out when the SDK has no identifier or it is empty, rather than
            // sending a null or empty value.
            if (!TextUtils.isEmpty(userId)) {
                ret.put("member.npid", userId);
            }
        }

        return ret;
    }

    private String getOrientationData() {
        Configuration configuration = mApplicationContext.getResources().getConfiguration();
        // Any value other than landscape, including undefined, is reported as portrait.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    public void enable(boolean enable) {
        // Maps the flag to the opt-in or opt-out privacy status.
        if (enable) {
            Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
        } else {
            Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        }
    }
}
