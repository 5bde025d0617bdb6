// Stand-in for the YouTube Android Player API (see YouTubePlayer). The player is a service of the
// YouTube app: without that app on the device initialize answers SERVICE_MISSING (SERVICE_DISABLED if
// it is switched off), without a developer key DEVELOPER_KEY_INVALID. With both, it hands over a player
// whose video cannot load here (no YouTube service is reachable from this machine): loading a video
// tells the state listener loading, then NETWORK_ERROR.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    static final String YOUTUBE_APP = "com.google.android.youtube";

    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                YouTubeInitializationResult result = check(developerKey);
                if (result == YouTubeInitializationResult.SUCCESS) {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerView.this, result);
                }
            }
        });
    }

    private YouTubeInitializationResult check(String developerKey) {
        try {
            // Any installed, enabled YouTube app passes, whatever its version, so
            // SERVICE_VERSION_UPDATE_REQUIRED never comes back, unlike the player API.
            if (!getContext().getPackageManager().getApplicationInfo(YOUTUBE_APP, 0).enabled) {
                return YouTubeInitializationResult.SERVICE_DISABLED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
        if (developerKey == null || developerKey.isEmpty()) {
            return YouTubeInitializationResult.DEVELOPER_KEY_INVALID;
        }
        return YouTubeInitializationResult.SUCCESS;
    }

    private class Player implements YouTubePlayer {
        private e stateListener;
        private boolean released;

        @Override
        public void a() {
            // After release, calls do nothing here, where the player API's released player throws
            // IllegalStateException.
            released = true;
        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
        }

        @Override
        public boolean d() {
            return false;
        }

        @Override
        public void a(e listener) {
            stateListener = listener;
        }

        @Override
        public void a(d_2 listener) {
        }

        @Override
        public void a(boolean show) {
        }

        @Override
        public void a(String videoId) {
            if (released || stateListener == null) {
                return;
            }
            stateListener.d();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!released) {
                        stateListener.a(ErrorReason.NETWORK_ERROR);
                    }
                }
            });
        }
    }
}
