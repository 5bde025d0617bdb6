package com.draratro.snei.np.android.sso.share.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Preferences manager dedicated to NP-specific preferences.
 * 
 */
public class NpSharedPreferencesManager {

	private final static String logTag = NpSharedPreferencesManager.class.getSimpleName();

	/**
	 * Keyed by preferences name only. One instance per name lives for the process lifetime, so a
	 * different mode passed on a later call has no effect.
	 */
	private static final HashMap<String, NoBackupPreferences> cache = new HashMap<>();

	/**
	 * Variant of {@link Context#getSharedPreferences(String, int)} that ensures returned preferences are no-backup.
	 * 
	 * @param context A context instance.
	 * @param name Desired preferences name.
	 * @param mode Operating mode.
	 * @return A <strong>no-back-up</strong> preferences instance with the given parameters.
	 */
	public static SharedPreferences getNoBackupSharedPreferences(Context context, String name, int mode) {
		// Below API 23 the regular preferences are returned as they are, with no caching and no
		// migration.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return context.getSharedPreferences(name, mode);
		}

		// Holding the cache lock means concurrent callers for one name share a single instance,
		// and migration runs at most once per name per process.
		synchronized (cache) {
			NoBackupPreferences result = cache.get(name);

			if (result == null) {
				File prefsFile = getNoBackupFile(context, name);

				result = new NoBackupPreferences(prefsFile);

				// Cached before migrating, so the instance is reused and migration is not retried
				// even when migration fails.
				cache.put(name, result);

				// Try move old preferences to the no-backup preferences file.
				if (result.exists()) {
					// Note that given mode is applied only in a migration process.
					migrate(context, name, mode, result);
				}
			}

			return result;
		}
	}

	/**
	 * getNoBackupFilesDir needs API 21. The only caller reaches this at API 23 or above.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static File getNoBackupFile(Context context, String name) {

		// For example, name "foo" maps to <noBackupFilesDir>/prefs/foo.dat.
		File prefsDir = new File(context.getNoBackupFilesDir(), "prefs");

		return prefsFile(prefsDir, name + ".dat");
	}

	private static File prefsFile(File prefsDir, String fileName) {
		// Rejects names such as "a/b", which would place the file outside the prefs directory.
		if (fileName.indexOf(File.separatorChar) >= 0) {
			throw new IllegalArgumentException("File " + fileName + " contains a path separator.");
		}
		return new File(prefsDir, fileName);
	}

	/**
	 * Migrates old preference files to the no-backup preferences file.
	 * 
	 * @param context A context instance.
	 * @param oldName Preferences name of the old preferences.
	 * @param oldMode Operating mode of the old preferences.
	 * @param newPrefs Specifically created no-backup preferences.
	 * @return Ignorable boolean value whether migration has been operated successfully.
	 */
	private static boolean migrate(Context context, String oldName, int oldMode, NoBackupPreferences newPrefs) {
		NpLog.trace(logTag, "Migration started. name=%s", oldName);
		SharedPreferences oldPrefs = context.getSharedPreferences(oldName, oldMode);

		Map<String, ?> oldAll = oldPrefs.getAll();

		// When there is nothing to copy and the target exists, the copy is skipped, because
		// copyAll would otherwise clear the existing no-backup values.
		if (oldAll.isEmpty() && newPrefs.exists()) {
			NpLog.trace(logTag, "Migration unnecessary. name=%s", oldName);
			return true;
		}

		// copyAll clears newPrefs first, so existing no-backup entries are replaced by the old
		// ones.
		boolean succeeded = copyAll(newPrefs, oldAll);

		if (!succeeded) {
			NpLog.debug(logTag, "Failed to migrate to no-backup preferences. name=%s", oldName);
		}

		// The old preferences are cleared whether or not the copy succeeded.
		if (!clearAll(oldPrefs)) {
			NpLog.debug(logTag, "Failed to cleanup of pre-migration preferences. name=%s", oldName);
		}

		NpLog.trace(logTag, "Migration terminated. name=%s, succeeded=%b", oldName, succeeded);
		return succeeded;
	}

	/**
	 * Tries to copy all preferences data from old to new SharedPreferences.
	 * <p>
	 * <strong>Note:</strong><br>
	 * This method may never fail. All exceptions thrown from inside must be catched, even {@link Throwable}.
	 * 
	 * @param newPrefs New SharedPreferences to be migrated.
	 * @param oldAll All entries of the old SharedPreferences to be migrated.
	 * @return whether succeeded in migration
	 */
	private static boolean copyAll(SharedPreferences newPrefs, Map<String, ?> oldAll) {
		try {
			SharedPreferences.Editor editor = newPrefs.edit();
			// Starting from empty makes the result hold exactly the old entries that could be
			// copied.
			editor.clear();

			for (Map.Entry<String, ?> entry : oldAll.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();

				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Set<?>) {
					// Set<String> is the only set type SharedPreferences stores, so the cast holds
					// for values read through getAll.
					@SuppressWarnings("unchecked")
					Set<String> set = (Set<String>) value;

					editor.putStringSet(key, set);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value == null) {
					NpLog.debug(logTag, "Ignore null value. key=%s", key);
				} else {
					NpLog.debug(logTag, "Ignore unsupported type value. key=%s, type=%s", key, value.getClass().getSimpleName());
				}
			}

			// commit writes synchronously, so the return value reflects whether the write
			// succeeded.
			return editor.commit();
		} catch (Throwable t) {
			NpLog.debug(logTag, "Catch a throwable. t=%s, msg=%s", t.getClass().getSimpleName(), t.getMessage());
			return false;
		}
	}

	/**
	 * Clears all preference data in the given SharedPreferences
	 * <p>
	 * <strong>Note:</strong><br>
	 * This method may never fail. All exceptions thrown from inside must be catched, even {@link Throwable}.
	 * 
	 * @param prefs SharedPreferences to be cleared.
	 * @return whether succeeded in clearing
	 */
	private static boolean clearAll(SharedPreferences prefs) {
		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();

			return editor.commit();
		} catch (Throwable t) {
			NpLog.debug(logTag, "Catch a throwable. t=%s, msg=%s", t.getClass().getSimpleName(), t.getMessage());
			return false;
		}
	}
}
