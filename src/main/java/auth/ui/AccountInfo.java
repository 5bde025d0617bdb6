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
}
