/*
 * Resolves a list of Activity classes to the classes they depend on through ActivityResolver and
 * logs each pair, marking a null target as not found.
 */
package sso;

import app.util.Logger;

import core.ActivityResolver;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public abstract class DependentActivityMap {
	private static final String logTag = "c";
	private final Map<Class<? extends Activity>, Class<? extends Activity>> activityMap;

	public DependentActivityMap(ActivityResolver activityResolver, List<Class<? extends Activity>> from) {
		activityMap = activityResolver.resolve(from);
		logMappings();
	}

	private void logMappings() {
		for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> mapping : activityMap.entrySet()) {
			Class<? extends Activity> from = mapping.getKey();
			Class<? extends Activity> to = mapping.getValue();

			if (null == to) {
				Logger.infoWithFormat(logTag, "[NG] %s --> (not found)", from.getSimpleName());
			}
			else {
				Logger.infoWithFormat(logTag, "[OK] %s --> %s", from.getSimpleName(), to.getSimpleName());
			}
		}
	}
	
	public Class<? extends Activity> getDependentActivity(Class<? extends Activity> activityClass) {
		// Returns null both for an unresolved class and for a class not in the list.
		return activityMap.get(activityClass);
	}
	
	public boolean hasAllDependencies() {
		// A single unresolved mapping makes the whole set incomplete.
		if (activityMap.containsValue(null)) {
			Logger.infoWithFormat(logTag, "Dependent activity is not found.");
			return false;
		}

		return true;
	}
}
