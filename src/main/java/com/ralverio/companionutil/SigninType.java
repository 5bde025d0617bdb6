/*
 * There are two states only, and UNKNOWN is declared first, so its ordinal is 0.
 */
package com.ralverio.companionutil;

/** How a sign-in screen is signing in: not yet (UNKNOWN), or through the sign-in service's OAuth. */
public enum SigninType {
    UNKNOWN, OAUTH
}
