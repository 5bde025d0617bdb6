package app.result2;

import android.os.Bundle;

import app.util.BundleUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountTokenResult extends BaseResult {
    public final static Creator<AccountTokenResult> CREATOR = new ResultCreator();

    public void setAuthToken(String authToken) {
        put("", authToken);
    }

    public void setExtras(HashMap<String, ArrayList<Object>> extras) {
        put("", extras);
    }

    public String getAccountType() {
        return get("", null);
    }

    public String getAccountName() {
        return get("", null);
    }

    public String getAuthToken() {
        return get("", null);
    }

    public HashMap<String, Object> getExtras() {
        return get("", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", true);
        b.putString("", getAuthToken());
        b.putString("authAccount", getAccountName());
        b.putString("", getAccountType());
        HashMap<String, Object> extras = getExtras();
        if (extras != null) {
            b.putBundle("", BundleUtils.mapToBundle(extras));
        }

        return b;
    }
}
