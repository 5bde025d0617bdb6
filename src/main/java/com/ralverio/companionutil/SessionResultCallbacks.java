/*
 * Gathers every kind of reply the connection delivers, with one method per message type, so that
 * one implementation receives login, logout, boot, on-screen keyboard, status and comment-viewer
 * results.
 */
package com.ralverio.companionutil;

/** What a SessionConnection hears from the console. */
public interface SessionResultCallbacks {
    void loginResultCallback(CompanionUtilEvent result);

    void logoutResultCallback(LogoutResult result);

    void packetBootResultCallback(LegacyBootResultPacket result);

    /**
     * This is the second boot-result form: it takes a BootResultPacket, where the one above takes
     * a LegacyBootResultPacket.
     */
    void packetBootResult2Callback(BootResultPacket result);

    void oskStartResultCallback(InitialStringData result);

    void oskChangeStringsCallback(ChangeStringData result);

    void oskControlCallback(OptionData option);

    void standbyResultCallback(StandbyResult result);

    void httpdStatusCallback(HttpdStatusResult result);

    void screenStatusCallback(ScreenStatusResult result);

    void serverStatusCallback(ServerStatusResult result);

    /**
     * This callback carries no result object.
     */
    void socketCloseCallback();

    void commentViewerStartResultCallback(CommentViewerStartResult result);

    void commentViewerNewCommentCallback(CommentViewerNewComment result);

    void commentViewerNewCommentHalfCallback(CommentViewerNewCommentHalf result);

    void commentViewerEventCallback(CommentViewerEvent result);
}
