/*
 * Describes an Intent to launch (action, flags, caller package, fallback and data URIs) and builds
 * it on demand. buildIntent serializes the non-empty fields into a string map stored as one extra.
 * It then registers the Intent in IntentCache under the fallback URI's string. toBundle places
 * that Intent in a Bundle flagged unsuccessful, or records the failure code instead if
 * serialization throws.
 */
package app.result2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.Logger;
import app.util.SerializationUtils;

import java.io.IOException;
import java.util.HashMap;

import errors.AuthException;

public class IntentResult extends BaseResult {
    public final static Creator<IntentResult> CREATOR = new ResultCreator();

    /**
     * Stores the URI as a string so it fits the generic map; a null URI stores null, which get
     * then returns as null.
     */
    public void setDataUri(Uri dataUri) {
        if (dataUri != null) {
            put("3jt", dataUri.toString());
        } else {
            put("3jt", null);
        }
    }

    public void setAction(String action) {
        put("action", action);
    }

    public void setFlags(int flags) {
        put("flags", flags);
    }

    public void setFallbackUri(Uri fallbackUri) {
        if (fallbackUri != null) {
            put("nzD", fallbackUri.toString());
        } else {
            put("nzD", null);
        }
    }

    public void setPackageName(String packageName) {
        put("1tq", packageName);
    }

    /**
     * Reads the entry written by setDataUri, and getIntentKey reads the one written by
     * setFallbackUri, so those setters decide what buildIntent puts into the map.
     */
    public String getClassName() {
        return get("3jt", null);
    }

    public Integer getFlags() {
        return get("flags", null);
    }

    public String getAction() {
        return get("action", null);
    }

    public String getIntentKey() {
        return get("nzD", null);
    }

    public String getPackageName() {
        return get("1tq", null);
    }

    public Intent buildIntent() throws AuthException {
        // Concatenating an empty string turns a null action into the text "null" rather than
        // passing null to the Intent constructor.
        Intent intent = new Intent(getAction() + "");

        HashMap<String, String> map = new HashMap<>();
        String packageName = getPackageName();
        // TextUtils.isEmpty rejects both null and empty strings, so only non-empty fields enter
        // the serialized map.
        if (!TextUtils.isEmpty(packageName))
            map.put("1tq", packageName);

        String intentKey = getIntentKey();
        if (!TextUtils.isEmpty(intentKey))
            map.put("nzD", intentKey);

        String className = getClassName();
        if (!TextUtils.isEmpty(className))
            map.put("3jt", className);

        Integer flags = getFlags();
        if (flags != null)
            map.put("", flags.toString());

        try {
            intent.putExtra("jZj", SerializationUtils.serialize(map));
            // Caching happens only after serialization succeeds. HashMap accepts a null key, so an
            // unset fallback URI still caches under null.
            IntentCache.putIntent(intentKey, intent);
        } catch (IOException e) {
            Logger.fatalWithThrowable("IntentRsp", "toResultBundle: serialization", e);
            // A serialization failure is rethrown as AuthException with a fixed code, which
            // toBundle catches.
            throw new AuthException(-2146303996, e);
        }

        return intent;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", false);

        try {
            // On failure the intent entry is absent, and the exception's code is written under the
            // same key the base bundle uses for the code, replacing or adding it.
            b.putParcelable("intent", buildIntent());
        } catch (AuthException e) {
            Logger.fatalWithThrowable("IntentRsp", "toResultBundle", e);
            b.putInt("9qz", e.getErrorCode());
        }

        return b;
    }
}
