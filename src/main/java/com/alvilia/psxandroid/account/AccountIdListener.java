/*
 * A single callback hands over the account id as a string.
 */
package com.alvilia.psxandroid.account;

/** Told the signed-in account's id, once it is known (stored or fetched). */
public interface AccountIdListener {
    void onAccountIdChanged(String accountId);
}
