// Stand-in for the Dailymotion player view (the SDK's web video view, under its shrunk name com.b.a.a),
// which no registry serves: a WebView that loads Dailymotion's embed page for a video id with the
// player's parameters, shows the page's full-screen video over the activity and leaves it again, and
// hands a back press to the page's full screen first. Robolectric's WebView loads no page, so here the
// load is only recorded.
package com.b.a;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class a extends WebView {

    private static final String EMBED_URL = "https://www.dailymotion.com/embed/video/";

    private String videoId;
    private String extraParameters;
    private boolean autoPlay;
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    public a(Context context) {
        super(context);
        init();
    }

    public a(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public a(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                d();
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showFullscreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                b();
            }
        });
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setExtraParameters(String extraParameters) {
        this.extraParameters = extraParameters;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Loads the player page of the video. */
    public void a() {
        String url = EMBED_URL + videoId + "?api=location&autoplay=" + (autoPlay ? 1 : 0);
        if (extraParameters != null && !extraParameters.isEmpty()) {
            url += "&" + extraParameters;
        }
        loadUrl(url);
    }

    /** Leaves the full-screen video. */
    public void b() {
        if (fullscreenView == null) {
            return;
        }
        ((ViewGroup) fullscreenView.getParent()).removeView(fullscreenView);
        fullscreenView = null;
        if (fullscreenCallback != null) {
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
        setVisibility(View.VISIBLE);
    }

    /** Whether the video shows full screen. */
    public boolean c() {
        return fullscreenView != null;
    }

    /** The player page has loaded. */
    public void d() {
    }

    public void pauseVideo() {
        loadUrl("javascript:player.api(\"pause\")");
    }

    /** A back press: leaves the full screen, else stops the page and closes the activity. */
    public void handleBackPressed(Activity activity) {
        if (c()) {
            b();
        } else {
            loadUrl("about:blank");
            activity.finish();
        }
    }

    private void showFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (fullscreenView != null) {
            callback.onCustomViewHidden();
            return;
        }
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenView = view;
        fullscreenCallback = callback;
        setVisibility(View.INVISIBLE);
    }
}
