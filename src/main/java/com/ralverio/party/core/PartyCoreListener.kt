package com.ralverio.party.core

import qa.PartyCoreObserver

/**
 * Adds no members of its own. Everything comes from PartyCoreObserver.
 */
interface PartyCoreListener : PartyCoreObserver
