/*
 * AccountSession holds one of these, and any change between two values fires its callback.
 */
package state;

/** The sign-in state of an SSO delegate. */
public enum AccountState {
    SignedOut,
    SignedIn,
    Invalidated,
    Disposed
}
