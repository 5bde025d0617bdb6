/*
 * Wraps a single auth token as a success result whose Bundle adds the token next to the base code
 * entry.
 */
package app.result2;

import android.os.Bundle;

public class AuthTokenResult extends BaseResult {
    public final static Creator<AuthTokenResult> CREATOR = new ResultCreator();

    public void setAuthToken(String authToken) {
        put("authToken", authToken);
    }

    public String getAuthToken() {
        return get("authToken", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", true);
        // The token is written even when it is null.
        b.putString("authtoken", getAuthToken());
        return b;
    }
}
