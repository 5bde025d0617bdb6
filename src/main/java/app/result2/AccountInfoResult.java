package app.result2;

import android.os.Bundle;

public class AccountInfoResult extends BaseResult {
    public final static Creator<AccountInfoResult> CREATOR = new ResultCreator();

    public void setAccountType(String accountType) {
        put("", accountType);
    }

    public void setPackageName(String packageName) {
        put("", packageName);
    }

    public String getAccountType() {
        return get("", null);
    }

    public void setAuthority(String authority) {
        put("", authority);
    }

    public String getPackageName() {
        return get("", null);
    }

    public void setDisplayName(String displayName) {
        put("", displayName);
    }

    public String getAuthority() {
        return get("", null);
    }

    public String getDisplayName() {
        return get("", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", true);

        b.putString("", getAccountType());
        b.putString("", getAuthority());
        b.putString("", getDisplayName());
        b.putString("", getPackageName());

        return b;
    }
}
