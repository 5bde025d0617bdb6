/*
 * Reads, writes, removes and lists string entries in private SharedPreferences files, where a null
 * file name selects the default "PersistentData" file. Each short-form method passes null to its
 * file-taking twin. Every method goes through getPreferences, which opens each named file once and
 * keeps it in prefsByName for later calls.
 */
package com.ralverio.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** Wrapper around named SharedPreferences files, defaulting to "PersistentData". */
public class PersistentDataManager {
    /**
     * Set by the first getInstance call; later calls return it and ignore their context argument.
     */
    private static PersistentDataManager instance;
    private final HashMap<String, SharedPreferences> prefsByName = new HashMap<>();
    private final Context context;

    PersistentDataManager(Context context) {
        this.context = context;
        prefsByName.put("PersistentData", context.getSharedPreferences("PersistentData", Context.MODE_PRIVATE));
    }

    public static synchronized PersistentDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new PersistentDataManager(context);
        }
        return instance;
    }

    /**
     * Opens a file on its first use and caches it, so a second call with the same name, or with
     * null after the constructor ran, returns the same SharedPreferences object.
     */
    private SharedPreferences getPreferences(String basename) {
        String name = basename == null ? "PersistentData" : basename;
        if (!prefsByName.containsKey(name)) {
            prefsByName.put(name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
        }
        return prefsByName.get(name);
    }

    public String getValue(String key) {
        return getValueFromFile(key, null);
    }

    public String getValueFromFile(String key, String fileBasename) {
        // Returns null when the key is absent from the chosen file.
        return getPreferences(fileBasename).getString(key, null);
    }

    public Boolean setValue(String key, String value) {
        return setValueInFile(key, value, null);
    }

    public Boolean setValueInFile(String key, String value, String fileBasename) {
        SharedPreferences.Editor editor = getPreferences(fileBasename).edit();
        editor.putString(key, value);
        // commit writes to disk before returning and yields false if the write failed; remove and
        // clear below report their outcome the same way.
        return editor.commit();
    }

    public Boolean remove(String key) {
        return removeFromFile(key, null);
    }

    public Boolean removeFromFile(String key, String fileBasename) {
        SharedPreferences.Editor editor = getPreferences(fileBasename).edit();
        editor.remove(key);
        return editor.commit();
    }

    public Boolean clearAll() {
        return clearAllFromFile(null);
    }

    public Boolean clearAllFromFile(String fileBasename) {
        SharedPreferences.Editor editor = getPreferences(fileBasename).edit();
        editor.clear();
        return editor.commit();
    }

    public Map<String, ?> getAll2() {
        return getPreferences(null).getAll();
    }

    public Map<String, ?> getAllFromFile(String fileBasename) {
        return getPreferences(fileBasename).getAll();
    }
}
