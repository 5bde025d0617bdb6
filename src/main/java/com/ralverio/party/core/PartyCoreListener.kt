/*
 * Defines a listener type that adds no members of its own to PartyCoreObserver.
 */
package com.ralverio.party.core

interface PartyCoreListener : PartyCoreObserver
