/*
 * Native rejection that carries a code and JSON details alongside the message.
 */
package com.ralverio.party.core.nativePartyCore

class NativePartyCoreRejectionError(val code: String, message: String, val detailsJson: String) : Exception(message)
