/*
 * Holds the sub web view activity weakly and runs its steps on the handler's thread. Every message
 * is dropped once the activity is gone or finishing.
 */
package com.alvilia.psxandroid.activity;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * The sub web view screen's messages: 101 loads the url (or javascript: command) in obj into the current web
 * view, 102 turns the loading spinner, 104 guards the return to the main view (a second within a second is
 * dropped), 105 ends the loading cover and starts the page's fade-in, 106 its next step. The companion
 * library's connection messages are not for this screen.
 */
class MessageHandler extends Handler {
    private final WeakReference<SubWebviewActivity> activityRef;

    MessageHandler(SubWebviewActivity activity) {
        activityRef = new WeakReference<SubWebviewActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        SubWebviewActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 101:
                // The target is whichever web view is current when the message runs, not when it
                // was sent.
                WebView webView = activity.getCurrentWebView();
                if (webView != null) {
                    // obj must be a String; a missing current web view drops the load.
                    webView.loadUrl((String) msg.obj);
                }
                break;
            case 102:
                activity.rotateLoadingSpinner();
                break;
            case 105:
                activity.showLoading(false);
                // The fade-in is posted as its own message, so it runs on a later turn of the
                // queue after showLoading(false) has returned.
                sendEmptyMessage(106);
                break;
            case 106:
                activity.fadeInWebView();
                break;
            default:
                break;
        }
    }
}
