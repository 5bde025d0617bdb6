/*
 * Holds account type, authority, display name and package name in the key-value store inherited
 * from BaseResult, and turns them into an Android Bundle marked as a successful result. Setters
 * and getters share string keys through put and get. toBundle adds these fields to the base
 * bundle, which already carries the code when one was set.
 */
package app.result2;

import android.os.Bundle;

public class AccountInfoResult extends BaseResult {
    public final static Creator<AccountInfoResult> CREATOR = new ResultCreator();

    public void setAccountType(String accountType) {
        put("accountType", accountType);
    }

    public void setPackageName(String packageName) {
        put("packageName", packageName);
    }

    public String getAccountType() {
        return get("accountType", null);
    }

    public void setAuthority(String authority) {
        put("authority", authority);
    }

    public String getPackageName() {
        return get("packageName", null);
    }

    public void setDisplayName(String displayName) {
        put("displayName", displayName);
    }

    public String getAuthority() {
        return get("authority", null);
    }

    public String getDisplayName() {
        return get("displayName", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        // Marks the bundle as a success; ErrorResult writes false under this same key, so readers
        // can tell the two kinds apart.
        b.putBoolean("booleanResult", true);

        b.putString("3Rc", getAccountType());
        b.putString("", getAuthority());
        b.putString("", getDisplayName());
        b.putString("Dsn", getPackageName());

        return b;
    }
}
