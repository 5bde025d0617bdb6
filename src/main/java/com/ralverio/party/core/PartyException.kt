/*
 * Exception tagged with a PartyErrorCode, which it keeps private and exposes only by appending it
 * to the toString output.
 */
package com.ralverio.party.core

class PartyException : Exception {
    /**
     * With no message, toString gives "com.ralverio.party.core.PartyException, NETWORK".
     */
    constructor(error: PartyErrorCode) : super() {
        this.error = error
    }

    constructor(error: PartyErrorCode, message: String) : super(message) {
        this.error = error
    }

    private val error: PartyErrorCode

    /**
     * E.g. "com.ralverio.party.core.PartyException: bad json, INVALID_ARGUMENT".
     */
    override fun toString(): String {
        return super.toString() + ", " + error
    }
}
