/*
 * Keeps one process-wide set of account and login strings behind synchronized accessors. Every
 * field starts as "" and goes back to "" on clear, not null. The credential is not stored here:
 * every call reads it from DeviceInfo.
 */
package com.ralverio.companionutil;

/**
 * The signed-in account and the PIN / passcode a login sends. The credential a console knows this
 * device by, after a PIN registration, is the device's id.
 */
public final class AccountStore {
    private static final AccountStore INSTANCE = new AccountStore();

    private String accountId = "";
    private String accountName = "";
    private String accountToken = "";
    private String pinCode = "";
    private String passCode = "";
    private String userName = "";
    private String userId = "";

    public static AccountStore getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        // Reset to "" so getters after a clear return an empty string, not null.
        accountId = accountName = accountToken = pinCode = passCode = userName = userId = "";
    }

    /**
     * Not synchronized, since it holds no state of its own; it asks DeviceInfo each time, so it
     * follows any change of the device id.
     */
    public String getCredential() {
        return DeviceInfo.getInstance().getId();
    }

    public synchronized void setAccountId(String accountId) { this.accountId = accountId; }
    public synchronized void setAccountName(String accountName) { this.accountName = accountName; }
    public synchronized void setAccountToken(String accountToken) { this.accountToken = accountToken; }
    public synchronized void setPinCode(String pinCode) { this.pinCode = pinCode; }
    public synchronized void setPassCode(String passCode) { this.passCode = passCode; }
    public synchronized void setUserName(String userName) { this.userName = userName; }
    public synchronized void setUserId(String userId) { this.userId = userId; }
    public synchronized String getAccountId() { return accountId; }
    public synchronized String getPinCode() { return pinCode; }
    public synchronized String getPassCode() { return passCode; }
    public synchronized String getUserName() { return userName; }
}
