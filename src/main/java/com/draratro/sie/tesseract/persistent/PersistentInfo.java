/*
 * Stores string values for the JavaScript side in SharedPreferences. Values go either in the app's
 * default preferences (fileName null, keys carrying a fixed prefix) or in a named private file. A
 * "USED_FILES" string set kept in the default preferences lists the files that hold data, and
 * getConstants walks that list to export every stored value grouped by file. Writers keep the list
 * current: a successful save to a named file adds it, and removing the last key or clearing a file
 * drops it. Every write uses commit(), so it is on disk before the boolean result is returned.
 */
package com.draratro.sie.tesseract.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.common.MapBuilder;
import com.draratro.sie.react.util.LogUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Single-element enum gives one shared instance; it holds no state of its own, and everything
 * lives in SharedPreferences.
 */
public enum PersistentInfo {
    INSTANCE;

    private static final String TAG = PersistentInfo.class.getSimpleName();

    /**
     * Only null selects the default preferences; the literal "defaultPrefs" is translated back to
     * them in getConstants alone, so passing it here opens a separate private file of that name.
     */
    private SharedPreferences getSharedPreference(Context context, String fileName) {
        SharedPreferences sharedPreferences;
        if (fileName == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        } else {
            sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * The list always lives in the default preferences; before it is first written it reads as
     * {"defaultPrefs"}, so getConstants reports the default file even when nothing is stored.
     */
    private Set<String> getUsedFiles(Context context) {
        SharedPreferences sharedPreferences = getSharedPreference(context, null);
        Set<String> defaultValues = new HashSet<>();
        defaultValues.add("defaultPrefs");
        return sharedPreferences.getStringSet("USED_FILES", defaultValues);
    }

    /**
     * Example: getKey(null, "top_config_np") returns the prefix followed by "top_config_np", while
     * getKey("f", "top_config_np") returns "top_config_np" unchanged.
     */
    private String getKey(String fileName, String key) {
        // keys in the default preferences get a prefix
        if (fileName == null) {
            key = "com.draratro.sie.tesseract.userData." + key;
        }
        return key;
    }

    /**
     * The key goes through getKey, so readers must also use getKey with the same fileName; false
     * means commit() did not reach disk.
     */
    private boolean saveData(Context context, String data, String fileName, String key) {
        SharedPreferences sharedPreferences = getSharedPreference(context, fileName);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getKey(fileName, key), data);
        boolean commited = editor.commit();
        return commited;
    }

    /**
     * Rewrites the whole set from a copy; remove true drops fileName, false adds it.
     */
    private boolean commitUsedFiles(Context context, String fileName, boolean remove) {
        SharedPreferences sharedPreferences = getSharedPreference(context, null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> usedFiles = new HashSet<>(getUsedFiles(context));
        if (remove) {
            usedFiles.remove(fileName);
        } else {
            usedFiles.add(fileName);
        }

        editor.putStringSet("USED_FILES", usedFiles);
        boolean commited = editor.commit();
        return commited;
    }

    /**
     * Result shape is {"userData": {fileName: {key: stringValue}}}. For the default file only
     * prefixed keys are exported, with the prefix stripped, which keeps USED_FILES and unrelated
     * entries out. Values of any type pass through String.valueOf, so a stored Boolean true
     * becomes "true".
     */
    public Map<String, Object> getConstants(Context context) {
        Set<String> usedFiles = getUsedFiles(context);
        MapBuilder.Builder builder = MapBuilder.builder();
        for (String fileName : usedFiles) {
            MapBuilder.Builder fileBuilder = MapBuilder.builder();
            boolean isDefault = fileName.equalsIgnoreCase("defaultPrefs");
            SharedPreferences sharedPreferences = getSharedPreference(context, isDefault ? null : fileName);
            Map<String, ?> map = sharedPreferences.getAll();
            Set<? extends Map.Entry<String, ?>> entrySet = map.entrySet();
            for (Map.Entry<String, ?> entry : entrySet) {
                if (isDefault) {
                    String key = entry.getKey();
                    if (key.startsWith("com.draratro.sie.tesseract.userData.")) {
                        fileBuilder.put(key.substring("com.draratro.sie.tesseract.userData.".length()), String.valueOf(entry.getValue()));
                    }
                } else {
                    fileBuilder.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            builder.put(fileName, fileBuilder.build());
        }
        Map save = MapBuilder.of("userData", builder.build());
        return save;
    }

    /**
     * The file is registered only after a successful commit and only if not yet listed; writes
     * with a null fileName never touch the list.
     */
    public Boolean setPersistentData(Context context, String data, String fileName, String key) {
        LogUtils.d(TAG, "setPersistentData");
        boolean commited = saveData(context, data, fileName, key);
        Set<String> usedFiles = getUsedFiles(context);

        if (fileName != null && commited && !usedFiles.contains(fileName)) {
            commitUsedFiles(context, fileName, false);
        }
        return commited;
    }

    /**
     * Returns null when the key is absent. A non-string value makes getString throw
     * ClassCastException: a Boolean is converted to "true" or "false" and rewritten as a string so
     * later reads take the normal path, while any other type raises a RuntimeException naming the
     * key.
     */
    public String getPersistentData(Context context, String fileName, String key) {
        LogUtils.d(TAG, "getPersistentData");
        SharedPreferences sharedPreferences = getSharedPreference(context, fileName);
        String resultString = null;
        String prefKey = getKey(fileName, key);
        try {
            resultString = sharedPreferences.getString(prefKey, null);
        } catch (ClassCastException e) {
            LogUtils.w(TAG, "getPersistentData", e);
            Map<String, ?> all = sharedPreferences.getAll();
            Object original = all.get(prefKey);
            if (original instanceof Boolean) {
                // migrate a stored boolean to its string form
                resultString = original.toString();
                saveData(context, resultString, fileName, key);
            } else {
                throw new RuntimeException(String.format("Unmatched data: key=\"%s\"", prefKey), e);
            }
        }
        return resultString;
    }

    /**
     * After a committed removal the file leaves USED_FILES once it has no entries. For the default
     * preferences the count includes every key there, USED_FILES itself too.
     */
    public Boolean removePersistentData(Context context, String fileName, String key) {
        LogUtils.d(TAG, "removePersistentData");
        SharedPreferences sharedPreferences = getSharedPreference(context, fileName);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        key = getKey(fileName, key);
        editor.remove(key);
        boolean commited = editor.commit();

        if (commited) {
            // Fetched again after the commit so the entry count reflects the removal.
            SharedPreferences preferences = getSharedPreference(context, fileName);
            int size = preferences.getAll().size();
            if (size <= 0) {
                commitUsedFiles(context, fileName, true);
            }
        }

        return commited;
    }

    /**
     * A named file is wiped entirely with clear(); on success it is also taken out of USED_FILES.
     */
    public Boolean clearPersistentDataFile(Context context, String fileName) {
        LogUtils.d(TAG, "clearPersistentDataFile");
        SharedPreferences sharedPreferences = getSharedPreference(context, fileName);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (fileName == null) {
            // The default preferences lose only the prefixed user entries; USED_FILES and other
            // components' keys stay.
            for (String key : sharedPreferences.getAll().keySet()) {
                // getKey(null, "") yields the bare prefix, so this matches exactly the keys
                // saveData writes when fileName is null.
                if (key.startsWith(getKey(null, ""))) {
                    editor.remove(key);
                }
            }
        } else {
            editor.clear();
        }
        boolean commited = editor.commit();

        if (commited) {
            commitUsedFiles(context, fileName, true);
        }

        return commited;
    }
}
