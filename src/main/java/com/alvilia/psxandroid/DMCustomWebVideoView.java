/*
 * A web-based video view that adds a hook for the end of a video. Each setVideoId call registers a
 * JavaScript bridge (only the first time), passes the related and fullscreen options as extra
 * parameters, and then calls a(). The d() override injects a script that attaches an 'ended'
 * listener to the page's first video element. When the video ends, the bridge's notifyVideoEnd
 * calls onVideoEnded, which moves the follow-up work to the main thread.
 */
package com.alvilia.psxandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import java.util.Locale;

public class DMCustomWebVideoView extends com.b.a.a {

    /**
     * Both options default to false. They are read only inside setVideoId, so they must be set
     * before it to take effect.
     */
    private boolean allowAutomaticNativeFullscreen;
    private boolean allowRelated;

    /**
     * Stops addJavascriptInterface from being called again under the same name on later setVideoId
     * calls.
     */
    private boolean jsInterfaceAdded;

    public DMCustomWebVideoView(Context context) {
        super(context);
        allowAutomaticNativeFullscreen = false;
        allowRelated = false;
        jsInterfaceAdded = false;
    }

    public DMCustomWebVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        allowAutomaticNativeFullscreen = false;
        allowRelated = false;
        jsInterfaceAdded = false;
    }

    public DMCustomWebVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allowAutomaticNativeFullscreen = false;
        allowRelated = false;
        jsInterfaceAdded = false;
    }

    @Override
    public void setVideoId(String videoId) {
        super.setVideoId(videoId);
        addJsInterface();
        // For example, allowRelated true and fullscreen false give
        // html=1&related=true&fullscreen=false. Locale.ENGLISH keeps the formatting independent of
        // the device locale.
        setExtraParameters(String.format(
                Locale.ENGLISH,
                "html=1&related=%s&fullscreen=%s",
                String.valueOf(allowRelated),
                String.valueOf(allowAutomaticNativeFullscreen)));
        a();
    }

    public void setAllowAutomaticNativeFullscreen(boolean allow) {
        allowAutomaticNativeFullscreen = allow;
    }

    public void setAllowRelated(boolean allow) {
        allowRelated = allow;
    }

    private void onVideoEnded()
    {
        // When c() returns false, the end event is dropped.
        if (!c()) {
            return;
        }

        // JavaScript bridge methods run on a WebView background thread, not the UI thread, so b()
        // is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                b();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void d() {
        super.d();

        String script = "javascript:";
        script += "var _ytrp_html5_video_last;";
        // Only the first video element on the page is watched.
        script += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
        // Redeclaring a variable with var keeps its old value, so when the script runs again on
        // the same element, this check stops a second 'ended' listener from being added.
        script += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
        script += "_ytrp_html5_video_last = _ytrp_html5_video;";
        script += "function _ytrp_html5_video_ended() {";
        script += "_DMCustomWebVideoView.notifyVideoEnd();";
        script += "}";
        script += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
        script += "}";

        // API 19 and later use evaluateJavascript, which does not navigate the page; older
        // versions load a javascript: URL instead. An IllegalStateException is swallowed, which
        // leaves the listener unattached.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                this.evaluateJavascript(script, null);
            } catch (IllegalStateException ignore) {
            }
        } else {
            this.loadUrl(script);
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void addJsInterface() {
        if (!jsInterfaceAdded) {
            addJavascriptInterface(new JsBridge(), "_DMCustomWebVideoView");
            jsInterfaceAdded = true;
        }
    }

    private class JsBridge {

        @JavascriptInterface
        public void notifyVideoEnd() {
            onVideoEnded();
        }
    }
}
