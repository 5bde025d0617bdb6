/*
 * Lists the five error categories that a PartyException can carry.
 */
package com.ralverio.party.core

enum class PartyErrorCode {
    INVALID_ARGUMENT,
    INVALID_SEQUENCE,
    NETWORK,
    MIRANDA_CORE,
    INTERNAL_ERROR
}
