package com.ralverio.party.core

/**
 * What the native core asks of PartyCore: start and shut down the session's audio and service,
 * forward a core event, and switch the push connection's keep-alive type (0 on success).
 */
interface PartyCoreObserver {
    fun start()
    fun shutdown()
    fun dispatchEvent(eventName: String, eventJson: String)
    fun onChangeKeepAliveStatusTypeToIdle(): Int
    fun onChangeKeepAliveStatusTypeToVoiceChat(): Int
}
