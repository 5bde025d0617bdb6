/*
 * Extends WebView so that an HTML5 video reaching its end closes the full-screen view held by a
 * BaseChromeClient. A JavaScript interface is registered before the first page load.
 * injectVideoEndListener then adds an 'ended' listener to the page's first video element, which
 * calls back into that interface. The callback posts exitFullscreen to the main thread, and
 * setWebChromeClient records which client the callback and exitVideoFullscreen act on.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

/**
 * WebView that detects the HTML5 video ended event through a JavaScript interface
 * so that its chrome client can exit full-screen.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * Set once registration has been attempted, so the load methods register the interface only
     * one time, even below API 17 where nothing is added.
     */
    private boolean jsInterfaceAdded = false;

    /**
     * Last BaseChromeClient passed to setWebChromeClient; other client types are not recorded.
     */
    private BaseChromeClient chromeClient;

    /**
     * Posts to the main looper because JavaScript interface methods run on a WebView background
     * thread, not the UI thread.
     */
    public void exitVideoFullscreenOnMain() {
        if (chromeClient != null) {
            if (chromeClient.isVideoFullscreen()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chromeClient.exitFullscreen();
                    }
                });
            }
        }
    }

    /**
     * Returns true only when a full-screen video was open and has now been closed, so a caller can
     * tell whether anything happened.
     */
    public boolean exitVideoFullscreen() {
        boolean ret = false;
        if (chromeClient != null) {
            if (chromeClient.isVideoFullscreen()) {
                ret = true;
            }
        }
        if(ret){
            chromeClient.exitFullscreen();    
        }
        return ret;
    }
    
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // Registered before loading because an added interface becomes visible to pages only from
        // the next load on.
        addVideoJsInterface();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        addVideoJsInterface();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        addVideoJsInterface();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        addVideoJsInterface();
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // A null client first closes any open full-screen video and then forgets the stored
        // client.
        if( client != null ){
            if( client instanceof BaseChromeClient ){
                chromeClient = (BaseChromeClient)client;
            }
        }else{
            if( chromeClient != null ){
                chromeClient.exitFullscreen();
                chromeClient = null;
            }
        }
        super.setWebChromeClient(client);
    }

    @TargetApi(19)
    public void injectVideoEndListener() {
        // Page globals make repeated calls attach the listener once per video element: nothing is
        // added while the first video is the same one seen last time.
        String overrideScript = "javascript:";
        // 終わりを検知する処理を追加
        
        // listener を一度だけ追加する
        overrideScript += "var _ytrp_html5_video_last;";
        overrideScript += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
        overrideScript += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
        overrideScript += "_ytrp_html5_video_last = _ytrp_html5_video;";
        overrideScript += "function _ytrp_html5_video_ended() {";
        overrideScript += "_VideoEnabledWebView.notifyVideoEnd();";
        overrideScript += "}";
        overrideScript += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
        overrideScript += "}";
        

        // API 19 and above run the script in place; older versions load it as a javascript: URL
        // through loadUrl above.
        if(Build.VERSION.SDK_INT >= 19) {
            try{
                evaluateJavascript(overrideScript, null);
            }
            catch(IllegalStateException e){
                // ignored
            }
        }
        else {
            loadUrl(overrideScript);
        }
    }

    /**
     * Called from JavaScript when the HTML5 video has ended.
     */
    public class VideoEndJsInterface {

        @JavascriptInterface
        public void notifyVideoEnd() {
            exitVideoFullscreenOnMain();
        }

    }

    @SuppressLint("AddJavascriptInterface")
    private void addVideoJsInterface() {
        if( !jsInterfaceAdded ){
            if (Build.VERSION.SDK_INT >= 17) {
                // This name must match the object that the injected script calls.
                addJavascriptInterface(new VideoEndJsInterface(), "_VideoEnabledWebView");
            }
            jsInterfaceAdded = true;
        }
    }
}
