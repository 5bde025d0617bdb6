/*
 * An Exception that always carries a PartyCoreError category. Its four constructors mirror
 * Exception's own constructors, which take no arguments, a message, a cause, or both.
 */
package com.ralverio.party.core

class PartyCoreException : Exception {
    /**
     * Every constructor sets this category. It is exposed only through toString.
     */
    private val error: PartyCoreError

    constructor(
        error: PartyCoreError
    ) : super() {
        this.error = error
    }

    constructor(
        error: PartyCoreError,
        message: String
    ) : super(message) {
        this.error = error
    }

    constructor(
        error: PartyCoreError,
        cause: Exception
    ) : super(cause) {
        this.error = error
    }

    constructor(
        error: PartyCoreError,
        message: String,
        cause: Exception
    ) : super(message, cause) {
        this.error = error
    }

    /**
     * Appends the category, e.g. "com.ralverio.party.core.PartyCoreException: timeout,
     * NETWORK".
     */
    override fun toString(): String {
        return super.toString() + ", " + this.error
    }
}
