/*
 * Packages an auth token, account name and type, and an optional extras map into a success Bundle.
 * All values live in BaseResult's map. No setter here writes the account name or type, so they are
 * only filled through the inherited put; otherwise they read back as null.
 */
package app.result2;

import android.os.Bundle;

import app.util.BundleUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountTokenResult extends BaseResult {
    public final static Creator<AccountTokenResult> CREATOR = new ResultCreator();

    public void setAuthToken(String authToken) {
        put("authToken", authToken);
    }

    /**
     * Stored as a map of lists but read back by getExtras as HashMap<String, Object>; the
     * unchecked cast in get lets both views share one entry.
     */
    public void setExtras(HashMap<String, ArrayList<Object>> extras) {
        put("extras", extras);
    }

    public String getAccountType() {
        return get("accountType", null);
    }

    public String getAccountName() {
        return get("accountName", null);
    }

    public String getAuthToken() {
        return get("authToken", null);
    }

    public HashMap<String, Object> getExtras() {
        return get("extras", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", true);
        b.putString("authtoken", getAuthToken());
        b.putString("authAccount", getAccountName());
        b.putString("accountType", getAccountType());
        // Extras are converted with BundleUtils.mapToBundle only when present, so the nested
        // bundle key is left out when no extras were set.
        HashMap<String, Object> extras = getExtras();
        if (extras != null) {
            b.putBundle("XA2", BundleUtils.mapToBundle(extras));
        }

        return b;
    }
}
