/*
 * Keeps process-wide flags and collections in static fields that the screens set and read. They
 * record which screens run and which are visible, the foreground state, whether a restart was
 * asked, a usage session id, and a page's category and URL white list. Nothing here takes a lock,
 * so all calls must come from one thread, such as the main thread. getHashedAccountId is the only
 * member that reaches outside: it reads the account id from AccountStore and hashes it.
 */
package com.alvilia.psxandroid.util;

import com.ralverio.companionutil.AccountStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** State the old screens share while the process lives. */
public final class AppState {

    /**
     * The one flag behind isAppReady, setRestartRequested and reset: setRestartRequested(true)
     * sets it, and reset or setRestartRequested(false) clears it.
     */
    private static boolean appReady = false;
    private static boolean inForeground = false;
    /**
     * Holds names rather than counts, so a name registered twice is stored once and a single
     * unregister removes it.
     */
    private static final Set<String> runningActivities = new HashSet<String>();

    private AppState() {
    }

    /** Set once the app is asked to finish: the entry screens then close instead of routing. */
    public static boolean isAppReady() {
        return appReady;
    }

    /** Whether the screen of that simple class name is running. */
    public static boolean isActivityRunning(String name) {
        return runningActivities.contains(name);
    }

    /** A screen (simple class name and unit number) is running until it unregisters. */
    public static void registerScreen(String name) {
        runningActivities.add(name);
    }

    public static void unregisterScreen(String name) {
        runningActivities.remove(name);
    }

    public static void setInForeground(boolean foreground) {
        inForeground = foreground;
    }

    private static boolean enabled;
    /**
     * Null until the first init, which is what isSessionActive reports; each init replaces it with
     * a new random UUID.
     */
    private static String sessionId;
    private static String category;
    /**
     * Holds its own copy of the URLs, so later changes to the list a caller passed in do not reach
     * it.
     */
    private static final List<String> whiteList = new ArrayList<String>();

    /** WebviewActivity's state is off while it is set up, until start. */
    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void start() {
        enabled = true;
    }

    /** A new usage session (a new id), as for each new account. */
    public static void init() {
        sessionId = UUID.randomUUID().toString();
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** A usage session has begun (init). */
    public static boolean isSessionActive() {
        return sessionId != null;
    }

    private static String webViewKey;
    private static String webViewValue;

    /** A parameter the app's web views carry (its name and value): set by no file here, so none. */
    public static String getWebViewKey() {
        return webViewKey;
    }

    public static String getWebViewValue() {
        return webViewValue;
    }

    /** A restart asked before is done with. */
    public static void reset() {
        appReady = false;
    }

    /** The app is asked to restart: the entry screens close instead of routing until reset. */
    public static void setRestartRequested(boolean requested) {
        appReady = requested;
    }

    /** The page's category and white list are dropped. */
    public static void clear() {
        category = null;
        whiteList.clear();
    }

    public static void setCategory(String newCategory) {
        category = newCategory;
    }

    /** The urls the page lets the in-app views open. */
    public static void setWhiteList(List<String> urls) {
        whiteList.clear();
        // Clearing first replaces the previous list rather than adding to it; a null argument
        // throws after the old list has already been emptied.
        whiteList.addAll(urls);
    }

    /**
     * A name is added when its screen is shown and removed when it is hidden; isAnyActivityVisible
     * stays true while any name remains.
     */
    private static final Set<String> visibleActivities = new HashSet<String>();

    /** The screen of that name is shown (onStart) or not (onStop). */
    public static void setActivityVisible(String name, boolean visible) {
        if (visible) {
            visibleActivities.add(name);
        } else {
            visibleActivities.remove(name);
        }
    }

    public static boolean isAnyActivityVisible() {
        return !visibleActivities.isEmpty();
    }

    public static void onResumed() {
        inForeground = true;
    }

    /** The signed-in account's id as the store knows it (SHA-256, hex), null with none. */
    public static String getHashedAccountId() {
        // A null id and an empty id both mean no account, and both give null before any hashing.
        String accountId = AccountStore.getInstance().getAccountId();
        if (accountId == null || accountId.isEmpty()) {
            return null;
        }
        try {
            // The id is hashed as UTF-8 bytes, and toHexString turns the 32-byte digest into 64
            // lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(StandardCharsets.UTF_8));
            return AppUtils.toHexString(hash);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
