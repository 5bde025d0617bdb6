/*
 * Intercepts JavaScript alerts. Alerts with the command prefix go through the base class's
 * handling to the overrides here, and each override hands its command to the activity. Other
 * alerts reach the default dialog only while the web view is shown. The page title is recorded on
 * the current unit and in the header text.
 */
package com.alvilia.psxandroid.activity;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvilia.psxandroid.BaseWebChromeClient;
import com.alvilia.psxandroid.R;

/**
 * The sub web view page's commands, alert("scecompcall://COMMAND?..."), answered through the page's
 * nativeCommand object: isSignin answers setSignout(true/false) whether the app signed out meanwhile (the flag is
 * then cleared), getToken updates the token and answers setResultForUpdateToken; the routing commands
 * (showMainView, launchSubView ...) go to the main view's router; launchBrowser?url= and launchUri?url= open the
 * url outside, openYoutubePlayer?url= plays it. Another alert is held while the page is shown. The page's title
 * heads the screen.
 */
class SubWebChromeClient extends BaseWebChromeClient {
    private final SubWebviewActivity activity;

    SubWebChromeClient(SubWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message != null && message.startsWith("scecompcall://")) {
            // Both base steps run before the alert is confirmed, so the page's script, blocked by
            // the alert, resumes only after the command has been dispatched.
            prepareInternalAction();
            handleInternalAction(message);
            result.confirm();
            return true;
        }
        if (!view.isShown()) {
            // A hidden view confirms at once, so the page never waits on a dialog nobody sees.
            result.confirm();
            return true;
        }
        // Returning false lets the WebView show its own alert; the result is also kept in
        // pendingJsResult.
        activity.pendingJsResult = result;
        return false;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The title is stored on the current unit even when the header view is missing.
        activity.webViewUnits[activity.currentUnitIndex].title = title;
        TextView titleText = (TextView) activity.findViewById(R.id.subwebview_title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    @Override
    protected void internalActionIsSignin(String url) {
        // The answer is sent before the flag is cleared, so it reflects the flag as it was.
        activity.notifySignoutState();
        activity.clearSignoutPreference();
    }

    @Override
    protected void internalActionGetToken(String url) {
        activity.startTokenUpdate();
    }

    @Override
    protected void openSelectActivity(String url) {
        activity.showMainView(url);
    }

    @Override
    protected void internalActionLaunchBrowser(String url) {
        // The target is the command's url query parameter, not the command itself.
        activity.launchBrowsableLink(Uri.parse(url).getQueryParameter("url"));
    }

    @Override
    protected void launchUri(String url) {
        activity.launchViewUrl(Uri.parse(url).getQueryParameter("url"));
    }

    @Override
    protected void openYoutubePlayer(String url) {
        activity.launchYoutubePlayer(Uri.parse(url).getQueryParameter("url"));
    }
}
