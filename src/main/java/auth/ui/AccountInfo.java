/*
 * Wraps one AccountType fixed at construction; the other getters return constants (null, null, 0)
 * whatever the type.
 */
package auth.ui;

/**
 * One sign-in service the app offers.
 */
public class AccountInfo {
    private final AccountType type;

    public AccountInfo(AccountType type) {
        this.type = type;
    }

    public AccountType getType() {
        return type;
    }

    /** No service package, sub type or capability version is given: none is required. */
    public String getPackageName() {
        return null;
    }

    public String getSubType() {
        return null;
    }

    public int getCapabilityVersion() {
        return 0;
    }
}
