package auth.ui;

/**
 * The installed app that offers a sign-in service is older than the capability the app needs.
 */
public class InsufficientCapabilityException extends Exception {
    private final String packageName;
    private final AccountType accountType;

    public InsufficientCapabilityException(String packageName, AccountType accountType) {
        super(accountType + " " + packageName);
        this.packageName = packageName;
        this.accountType = accountType;
    }

    public String getPackageName() {
        return packageName;
    }

    public AccountType getAccountType() {
        return accountType;
    }
}
