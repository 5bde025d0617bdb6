package app.result2;

import android.os.Bundle;

public class AccountResult extends BaseResult {
    public final static Creator<AccountResult> CREATOR = new ResultCreator();

    public void setAccountName(String accountName) {
        put("", accountName);
    }

    public void setAccountType(String accountType) {
        put("", accountType);
    }

    public String getAccountType() {
        return get("", null);
    }

    public String getAccountName() {
        return get("", null);
    }

    @Override
    public Bundle toBundle() {
        Bundle b = super.toBundle();

        b.putBoolean("booleanResult", true);
        b.putString("", getAccountName());
        b.putString("", getAccountType());

        return b;
    }
}
