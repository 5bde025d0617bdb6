/*
 * Carries an account name and type in BaseResult's map and exposes them, with the inherited code,
 * as a success Bundle.
 */
package app.result2;

import android.os.Bundle;

public class AccountResult extends BaseResult {
    public final static Creator<AccountResult> CREATOR = new ResultCreator();

    public void setAccountName(String accountName) {
        put("accountName", accountName);
    }

    public void setAccountType(String accountType) {
        put("accountType", accountType);
    }

    public String getAccountType() {
        return get("accountType", null);
    }

    public String getAccountName() {
        return get("accountName", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        // Both getters return null when a value is unset, and Bundle.putString accepts null, so
        // unset fields are still written as keys.
        b.putBoolean("booleanResult", true);
        b.putString("DaR", getAccountName());
        b.putString("T8a", getAccountType());

        return b;
    }
}
