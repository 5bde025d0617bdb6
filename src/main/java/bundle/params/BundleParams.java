/*
 * Holds request fields in a private map keyed by short strings. Subclasses fill the map from an
 * Android Bundle in readBundle and read it back through typed getters. Each override calls super
 * first, so base keys are stored before subclass keys, and a later put replaces an earlier value
 * for the same key.
 */
package bundle.params;

import android.os.Bundle;

import java.util.HashMap;

import config.FeatureFlags;
import serialization.BundleSerializer;

public abstract class BundleParams {

    public interface Creator<T> {
        T create(Bundle bundle);
    }

    private final HashMap<String, Object> values = new HashMap<String, Object>();

    /**
     * Returns def only when the key is absent, so a key stored with null returns null rather than
     * def. The cast is unchecked, so a mismatched T fails at the caller's use, not here.
     */
    public <T> T get(String key, T def) {
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        return def;
    }

    public String getSessionId() {
        return get("CYe", null);
    }

    void setUid(int uid){
        put("mdm", uid);
    }

    /**
     * With a null bundle only the session id "np" is stored, so every other getter returns its
     * default.
     */
    public void readBundle(Bundle bundle) {
        String sessionId;
        // Falls back to "np" when the feature is off or the bundle carries no value
        if (FeatureFlags.getServiceConfig().isDebug()) {
            sessionId = null;
            if (bundle != null) {
                String consentId = bundle.getString("Pdw", null);
                sessionId = consentId;
            }
            if (sessionId == null) {
                sessionId = "np";
            }
        } else {
            sessionId = "np";
        }
        put("CYe", sessionId);
        if (bundle != null) {
            put("dPi", BundleSerializer.serialize(bundle));
            put("b44", bundle.getBoolean("m5p", false));
        }
    }

    void setPackageName(String packageName) {
        put("ANA", packageName);
    }

    public <T> void put(String key, T value) {
        values.put(key, value);
    }
}
