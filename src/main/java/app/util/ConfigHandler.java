/*
 * Copies the activity's configuration at construction and compares each new configuration against
 * the last one seen.
 */
package app.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Tells which configuration changes the React screen cannot take while running: a new density or
 * font scale changes the pixel ratios React Native read at start, so the activity restarts.
 */
public class ConfigHandler {
    private final Configuration last;

    public ConfigHandler(Activity activity) {
        last = new Configuration(activity.getResources().getConfiguration());
    }

    public boolean requiresRestart(Configuration newConfig) {
        int changes = last.diff(newConfig);
        // The baseline moves even when no restart is asked for, so each change is reported once. A
        // density change from 420 to 480 dpi sets CONFIG_DENSITY and gives true; an orientation
        // change alone gives false.
        last.setTo(newConfig);
        return (changes & (ActivityInfo.CONFIG_DENSITY | ActivityInfo.CONFIG_FONT_SCALE)) != 0;
    }
}
