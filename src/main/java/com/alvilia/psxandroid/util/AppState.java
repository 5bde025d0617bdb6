package com.alvilia.psxandroid.util;

import java.util.HashSet;
import java.util.Set;

/** State the old screens share while the process lives. */
public final class AppState {

    private static boolean appReady = false;
    private static boolean inForeground = false;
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
}
