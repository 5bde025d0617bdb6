/*
 * Base for every result type: one string-keyed map holds all fields, and toBundle starts the
 * Bundle that each subclass extends.
 */
package app.result2;

import android.os.Bundle;

import java.util.HashMap;

public abstract class BaseResult {
    private final HashMap<String, Object> values;

    public BaseResult() {
        this.values = new HashMap<>();
    }

    public Integer getCode() {
        return get("code", null);
    }

    /**
     * Returns the stored value cast unchecked to T, or defaultValue when the key is absent. A key
     * stored with null yields null, not the default.
     */
    public <T> T get(String key, T defaultValue) {
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        return defaultValue;
    }

    public void setCode(int code) {
        put("code", code);
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();

        // Only a code that was set reaches the bundle; a result that never called setCode leaves
        // this entry out.
        Integer code = getCode();
        if (code != null) {
            b.putInt("9qz", code);
        }

        return b;
    }

    public interface Creator<T> {
    }

    public <T> void put(String key, T value) {
        values.put(key, value);
    }
}
