/*
 * Adds caller fields on top of the base fields: uid, session key and package name, each read only
 * from a non-null bundle.
 */
package bundle.params;

import android.os.Bundle;

public abstract class CallerRequest extends BundleParams {

    @Override
    public void readBundle(Bundle bundle) {
        super.readBundle(bundle);
        if (bundle != null) {
            put("Edb", bundle.getInt("callerUid", -1));
            put("G0d", bundle.getString("Dsn"));
            setPackageName(bundle.getString("androidPackageName"));
        }
    }

    public String getSessionKey() {
        return get("G0d", null);
    }

    /**
     * Yields -1 when the bundle was null or had no callerUid, because getInt then also returns -1.
     */
    public int getCallerUid() {
        return get("Edb", -1).intValue();
    }
}
