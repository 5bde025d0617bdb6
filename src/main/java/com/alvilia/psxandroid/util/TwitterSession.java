/*
 * Stores a twitter4j access token in private SharedPreferences and builds twitter4j clients.
 * getTwitterInstance gives one shared client for the sign-in flow. Once a token is obtained,
 * saveAccessToken writes its parts, loadAccessToken rebuilds the token from them, and
 * createTwitter makes a client bound to a given token. clearSession removes everything saved.
 */
package com.alvilia.psxandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The Twitter sign-in kept on the device (the access token of the last OAuth) and twitter4j
 * clients for it. The app's consumer key and secret come from twitter4j's own configuration.
 */
public final class TwitterSession {

    /**
     * Created on the first getTwitterInstance call and kept for the life of the process; reached
     * only under the class lock.
     */
    private static Twitter instance;

    private TwitterSession() {
    }

    private static SharedPreferences prefs(Context context) {
        // Every read and write in this class goes through this one private preferences file.
        return context.getSharedPreferences("perfer_com.alvilia.psxandroid.twitter", Context.MODE_PRIVATE);
    }

    /** The client the OAuth runs on (one for the process). */
    public static synchronized Twitter getTwitterInstance() {
        if (instance == null) {
            // Creation happens under synchronized, so two threads calling at the same moment share
            // one client.
            instance = new TwitterFactory().getInstance();
        }
        return instance;
    }

    public static Twitter createTwitter(AccessToken accessToken) {
        return new TwitterFactory().getInstance(accessToken);
    }

    public static void saveAccessToken(Context context, AccessToken token) {
        // commit writes synchronously and blocks until stored. The four keys are the ones
        // loadAccessToken and getUserName read back.
        prefs(context).edit().putString("token", token.getToken()).putString("tokenSecret", token.getTokenSecret())
                .putLong("userId", token.getUserId()).putString("screenName", token.getScreenName()).commit();
    }

    /** The saved access token, or null when none is saved. */
    public static AccessToken loadAccessToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("token", null);
        String secret = prefs.getString("tokenSecret", null);
        // Token and secret are both required; if either is missing, the result is null.
        if (token == null || secret == null) {
            return null;
        }
        // The user id falls back to -1 when absent. The saved screen name is not put into the
        // rebuilt token.
        return new AccessToken(token, secret, prefs.getLong("userId", -1L));
    }

    /** The signed-in session (its access token), or null. */
    public static AccessToken getActiveSession(Context context) {
        return loadAccessToken(context);
    }

    public static String getUserName(Context context) {
        // Gives an empty string, not null, when no name is saved.
        return prefs(context).getString("screenName", "");
    }

    public static void clearSession(Context context) {
        // Removes every key in the file, the user id and screen name included.
        prefs(context).edit().clear().commit();
    }
}
