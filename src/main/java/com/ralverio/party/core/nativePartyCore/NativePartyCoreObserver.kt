/*
 * Callbacks that the native party core invokes for session, member, channel, share-screen and
 * room-session changes. Most of them receive a single String describing the change.
 * onFinishJoining and onFinishLeaving take no arguments. The last two return an Int status to the
 * core, unlike every other method, which returns nothing. The onRequestTo callbacks ask the host
 * to perform work for the core, such as sending telemetry or logs, or fetching an access token.
 */
package com.ralverio.party.core.nativePartyCore

interface NativePartyCoreObserver {
    fun onActiveChannelChanged(information: String)
    fun onSessionUpdated(information: String)
    fun onGroupInfoChanged(information: String)
    fun onBlockStateChanged(information: String)
    fun onMemberJoined(information: String)
    fun onMemberLeft(information: String)
    fun onWatchStarted(deviceInfo: String)
    fun onWatchStopped(deviceInfo: String)
    fun onMicStateChanged(information: String)
    fun onMemberMuteStateChanged(information: String)
    fun onGameTitleInfoChanged(info: String)
    fun onVoiceConnectionStateChanged(information: String)
    fun onSessionLeft(information: String)
    fun onFinishJoining()
    fun onFinishLeaving()
    fun onNotifyPartyCoreEvent(type: String, information: String)
    fun onMemberVadStateChanged(information: String)
    fun onShareScreenEventInit(information: String)
    fun onOtherUserStreamStarted(information: String)
    fun onOtherUserStreamStopped(information: String)
    fun onRoomSessionOwnerChanged(information: String)
    fun onRoomSessionMaxMembersChanged(information: String)
    fun onRoomSessionSessionNameChanged(information: String)
    fun onRoomSessionJoinableUserTypeChanged(information: String)
    fun onRequestToSendTelemetry(telemetryInfo: String)
    fun onRequestToSendRealTimeLog(realtimelogInfo: String)
    fun onRequestToGetAccessToken(params: String)
    fun onRequestToConnectBravoNix(): Int
    fun onRequestToDisconnectBravoNix(): Int
}
