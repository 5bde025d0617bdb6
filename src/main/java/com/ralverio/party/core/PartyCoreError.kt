/*
 * Coarse failure categories attached to each PartyCoreException.
 */
package com.ralverio.party.core

enum class PartyCoreError {
    INVALID_ARGUMENT, INVALID_SEQUENCE, NETWORK, MIRANDA_CORE, INTERNAL_ERROR
}
