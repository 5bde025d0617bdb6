/*
 * Reads the app's own manifest activities on each resolve call and, for each requested class,
 * picks the first declared activity assignable to it. Classes are loaded by name without running
 * their static initializers. The result always has one key per requested class, and the value is
 * null where nothing matched or the package lookup failed.
 */
package core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds, for each activity class the sign-in library asks for, the activity of the app's manifest
 * that is that class or extends it (the app's own sign-in screens).
 */
public class ActivityResolver {
    private final Context context;

    public ActivityResolver(Context context) {
        this.context = context;
    }

    /** Each requested class to the first manifest activity of its kind, or to null. */
    public Map<Class<? extends Activity>, Class<? extends Activity>> resolve(List<Class<? extends Activity>> from) {
        Map<Class<? extends Activity>, Class<? extends Activity>> map = new HashMap<>();
        ActivityInfo[] activities = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            activities = info.activities;
        } catch (PackageManager.NameNotFoundException e) {
            // No manifest activities: every class maps to null.
        }
        for (Class<? extends Activity> wanted : from) {
            // Putting null first makes an unmatched class still appear as a key.
            map.put(wanted, null);
            // info.activities can be null when the manifest declares no activities, and the empty
            // array keeps the loop uniform. Manifest order decides ties: with two matching
            // subclasses, the earlier one wins because of the break.
            for (ActivityInfo activity : activities != null ? activities : new ActivityInfo[0]) {
                try {
                    // Passing false loads the class without running its static initializers.
                    Class<?> declared = Class.forName(activity.name, false, context.getClassLoader());
                    if (wanted.isAssignableFrom(declared)) {
                        map.put(wanted, declared.asSubclass(Activity.class));
                        break;
                    }
                } catch (ClassNotFoundException e) {
                    // A manifest entry without its class is skipped.
                }
            }
        }
        return map;
    }
}
