// Stand-in for the YouTube Android Player API (not served by any registry here), with the members the
// app calls under the names it calls them (the player API's shrunk names). The player runs in the
// YouTube app's service: see YouTubePlayerView for what this stand-in does without it.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** The view or fragment a player is initialized from. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    enum ErrorReason {
        EMBEDDING_DISABLED, BLOCKED_FOR_APP, NOT_PLAYABLE, NETWORK_ERROR, UNAUTHORIZED_OVERLAY,
        PLAYER_VIEW_TOO_SMALL, PLAYER_VIEW_NOT_VISIBLE, EMPTY_PLAYLIST, AUTOPLAY_DISABLED,
        USER_DECLINED_RESTRICTED_CONTENT, USER_DECLINED_HIGH_BANDWIDTH, UNEXPECTED_SERVICE_DISCONNECTION,
        INTERNAL_ERROR, UNKNOWN
    }

    /** Playback events: b_ playing, b paused, c stopped, a(boolean) buffering, a(int) seek to. */
    interface d_2 {
        void b_();

        void b();

        void c();

        void a(boolean isBuffering);

        void a(int newPositionMillis);
    }

    /** Player state: d loading, a(String) loaded, e ad started, f video started, g video ended, a(ErrorReason) error. */
    interface e {
        void d();

        void a(String videoId);

        void e();

        void f();

        void g();

        void a(ErrorReason reason);
    }

    /** Releases the player. */
    void a();

    /** Plays. */
    void b();

    /** Pauses. */
    void c();

    /** Whether it is playing. */
    boolean d();

    void a(e listener);

    void a(d_2 listener);

    /** Whether the player shows its full-screen button. */
    void a(boolean show);

    /** Loads the video and plays it. */
    void a(String videoId);
}
