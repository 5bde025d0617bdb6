package com.ralverio.party.core

import com.ralverio.party.core.nativePartyCore.NativePartyCoreObserver

/**
 * Adds no members, so an implementation must provide every NativePartyCoreObserver callback.
 */
interface PartyCoreObserver : NativePartyCoreObserver {

}
