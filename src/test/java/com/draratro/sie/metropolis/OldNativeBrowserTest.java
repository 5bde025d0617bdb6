/*
 * Drives the old app's browser-style screens under Robolectric by building each activity from an
 * intent, calling its WebView clients directly and checking what it loads, shows or starts. The
 * helpers form one path: browser() builds a screen in a given mode and drains the intents it
 * started, navigate() asks the screen's WebViewClient whether it takes over a url, and started()
 * pops the next intent the application recorded. Because that record is shared by the whole
 * application, each check must consume the intents it expects, or they show up in the next check.
 * The photo viewer is fed from a local MockWebServer, and the share screen's error dialog is read
 * through texts().
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.activity.BackWebviewActivity;
import com.alvilia.psxandroid.activity.FacebookShareActivity;
import com.alvilia.psxandroid.activity.InAppWebviewActivity;
import com.alvilia.psxandroid.activity.InAppWebviewGeneralActivity;
import com.alvilia.psxandroid.activity.PhotoViewActivity;
import com.alvilia.psxandroid.activity.SelectActivity;
import com.alvilia.psxandroid.activity.SubWebviewActivity2;
import com.ralverio.companionutil.CompanionInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The old native app's in-app browsers, sub web views and share screen through their own classes. */
@RunWith(RobolectricTestRunner.class)
public class OldNativeBrowserTest {
    /**
     * Base url for every browser built here; browser() appends "top", and the tests navigate to
     * paths under it such as "item" and "friends".
     */
    private static final String STORE = "https://store.x.gamevendor.example/";
    /**
     * The PayPal page url; the modes test navigates to it both as written and with a bare "?"
     * appended.
     */
    private static final String PAYPAL = "https://account.wallet.example/liquid/cam/account/mywallet/add-paypal.action";

    /** The in-app browser keeps store links, sends others out; its header goes back, its menu copies the page's
     *  url and Close returns to the main view. */
    @Test
    public void inAppBrowserKeepsStoreLinksAndHeaderWorks() {
        // Built in "store" mode, so the screen first loads STORE + "top", the url browser() puts
        // in the intent.
        Activity activity = browser(InAppWebviewActivity.class, "store");
        WebView view = activity.findViewById(R.id.webview);
        assertEquals(STORE + "top", shadowOf(view).getLastLoadedUrl());
        // Robolectric's WebView does not call its client on its own, so the finished-page callback
        // is driven here before the menu's copy, which is expected to put STORE + "top" on the
        // clipboard.
        view.getWebViewClient().onPageFinished(view, STORE + "top");
        // False from the client means the WebView loads the store link itself, so no outside
        // intent is recorded.
        assertFalse(navigate(activity, STORE + "item"));
        assertNull(started());
        // Gives the view a history entry beyond the first page, so the header's Back has a page to
        // return to and canGoBack() turns false afterwards.
        shadowOf(view).pushEntryToHistory(STORE + "item");
        // True means the screen handled the link itself; it is expected to hand the foreign url to
        // an outside viewer as the intent's data.
        assertTrue(navigate(activity, "https://other.example/news"));
        assertEquals("https://other.example/news", started().getDataString());
        activity.findViewById(R.id.buttonHeaderBack).performClick();
        assertFalse(view.canGoBack());
        activity.findViewById(R.id.buttonHeaderBrowser).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_option_menu).getVisibility());
        ((InAppWebviewActivity) activity).onClickMenuCopyUrl(null);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_option_menu).getVisibility());
        // The copy is checked on the system clipboard's first item rather than through the
        // screen's own state.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(STORE + "top", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.buttonHeaderClose).performClick();
        // Close reaches the main view through SelectActivity, passing its command in the "url"
        // extra rather than as intent data.
        Intent main = started();
        assertEquals(SelectActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("scecompcall://showMainView", main.getStringExtra("url"));
    }

    /** The transition screen starts the in-app browser with the route's extras once its animation has run; Back
     *  is swallowed while it waits. */
    @Test
    public void transitionScreenForwardsToTheInAppBrowser() {
        // The "webView" extra picks the target browser, and "url" is expected to arrive unchanged
        // on the next screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackWebviewActivity.class)
                .putExtra("webView", "inapp").putExtra("url", STORE + "item");
        BackWebviewActivity activity = Robolectric.buildActivity(BackWebviewActivity.class, intent).setup().get();
        // dispatchKeyEvent returning true shows the screen consumed Back, and started() being null
        // shows nothing was launched yet.
        assertTrue(activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)));
        assertNull(started());
        // Runs the main looper 600 ms ahead so the delayed start fires; a longer delay in the
        // screen would leave started() null here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        Intent next = started();
        assertEquals(InAppWebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(STORE + "item", next.getStringExtra("url"));
    }

    /** The general in-app browser loads a web link in place and sends another scheme's link out. */
    @Test
    public void generalBrowserLoadsWebLinksAndSendsOthersOut() {
        Activity activity = browser(InAppWebviewGeneralActivity.class, "general");
        assertFalse(navigate(activity, STORE + "item"));
        assertNull(started());
        // A non-web scheme is overridden and handed out with its full url as the intent data.
        assertTrue(navigate(activity, "market://details?id=x"));
        assertEquals("market://details?id=x", started().getDataString());
    }

    /** Rules of the in-app browser's modes: PayPal's page goes out (its bare "?" form is only stopped); the
     *  white-listed hosts stay only in debug builds (this is a release build); grc keeps store links and sends
     *  account pages out; the privacy settings page's close and unknown error (999). */
    @Test
    public void inAppBrowserModesRouteLinks() {
        Activity store = browser(InAppWebviewActivity.class, "store");
        // The same store-mode screen handles three links in turn; each started() call pops exactly
        // one intent, so the checks stay in step.
        assertTrue(navigate(store, PAYPAL));
        assertEquals(PAYPAL, started().getDataString());
        // Returning true while starting nothing means the bare "?" form is stopped without leaving
        // the app.
        assertTrue(navigate(store, PAYPAL + "?"));
        assertNull(started());
        assertTrue(navigate(store, "https://onboard-e1.storage.example/x"));
        assertEquals("https://onboard-e1.storage.example/x", started().getDataString());

        // Each browser() call builds a fresh screen and drains its start-up intents, so these
        // checks see only this mode's results.
        Activity grc = browser(InAppWebviewActivity.class, "grc");
        assertFalse(navigate(grc, STORE + "item"));
        assertTrue(navigate(grc, "https://id.x.gamevendor.example/signin"));
        assertEquals("https://id.x.gamevendor.example/signin", started().getDataString());

        Activity privacy = browser(InAppWebviewActivity.class, "privacySetting");
        // The result scheme is caught by the client; the query's code 999 makes the unknown-error
        // layout visible instead of loading anything.
        assertTrue(navigate(privacy, "sieccresult://error?code=999"));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.layout_webview_unknown_error).getVisibility());
        assertTrue(navigate(privacy, "sieccresult://close"));
        assertEquals("scecompcall://showMainView", started().getStringExtra("url"));
    }

    /** A sub web view screen loads its unit's page; the page's commands are answered through its
     *  nativeCommand object (the sign-out flag, then cleared; the token update, failing without the sign-in
     *  library's client id) and a routing command goes to the main view's router; a unit beyond the third closes the screen. */
    @Test
    public void subWebViewAnswersPageCommands() throws InterruptedException {
        // Binds the connect service before this screen is built, as browser() does for the browser
        // screens.
        Start.bindConnectService(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the flag is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("KEY_GET_DO_SIGNOUT", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubWebviewActivity2.class)
                .putExtra("id", 2).putExtra("url", STORE + "friends").putExtra("isLaunch", true);
        Activity activity = Robolectric.buildActivity(SubWebviewActivity2.class, intent).setup().get();
        // The WebView is found inside the common_webview_unit1 container, and the screen is
        // expected to have loaded the intent's url there.
        WebView page = activity.findViewById(R.id.common_webview_unit1).findViewById(R.id.common_webview_webview);
        assertEquals(STORE + "friends", shadowOf(page).getLastLoadedUrl());
        // Commands arrive as JavaScript alerts, and the answer comes back as a javascript: url
        // that calls nativeCommand only if the page defines it.
        alert(page, "scecompcall://isSignin");
        assertEquals("javascript:if (nativeCommand) { nativeCommand.setSignout('true')}", shadowOf(page).getLastLoadedUrl());
        // The lookup defaults to true, so reading false proves the flag was written false, not
        // merely removed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("KEY_GET_DO_SIGNOUT", true));
        alert(page, "scecompcall://getToken");
        // the sign-in library answers on the main thread
        for (int i = 0; i < 250 && !shadowOf(page).getLastLoadedUrl().contains("UpdateToken"); i++) {
            // Each round runs pending main-thread work and sleeps 20 ms, at most 250 rounds or
            // about five seconds, before the assertion below reports the last url instead.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("javascript:if (nativeCommand) { nativeCommand.setResultForUpdateToken('RESULT_FAILED')}",
                shadowOf(page).getLastLoadedUrl());
        // getNextStartedActivity removes each intent it returns, so this loop empties the record
        // and the routing command's intent is the first one left.
        while (started() != null) {
            // the services the screen started
        }
        // The routing command goes through the same alert path and is expected to start
        // SelectActivity.
        alert(page, "scecompcall://showMainView");
        assertEquals(SelectActivity.class.getName(), started().getComponent().getClassName());

        // Copies the first intent's extras and changes only "id" to 4; the screen is expected to
        // finish during setup.
        Activity beyond = Robolectric.buildActivity(SubWebviewActivity2.class,
                new Intent(intent).putExtra("id", 4)).setup().get();
        assertTrue(beyond.isFinishing());
    }

    /** The photo viewer loads the url with its headers from a server on this machine and saves the image;
     *  a bitmap handed over is shown without a download; only a loaded image zooms, not the fallback one. */
    @Test
    public void photoViewerLoadsAndSaves() throws Exception {
        // A 300 x 200 PNG is encoded here and served as the photo, so its width can be checked
        // after decoding.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
            server.start();
            // The storage permission is granted first so that the save button's write can succeed.
            TestMainApplication.grant(RuntimeEnvironment.getApplication(), "android.permission.WRITE_EXTERNAL_STORAGE");
            // The "headers" extra uses the name=value form; the server checks that it arrives as
            // the request header X-Token: t1.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                    .putExtra("url", server.url("/photo.png").toString()).putExtra("headers", "X-Token=t1")
                    .putExtra("saveButton", "true");
            PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
            // takeRequest() blocks until the screen's download reaches the server, so the header
            // check cannot run before the request.
            assertEquals("t1", server.takeRequest().getHeader("X-Token"));
            // The photo view exists only once the image has arrived; up to 100 rounds of 20 ms,
            // about two seconds, are allowed.
            for (int i = 0; i < 100 && activity.findViewById(R.id.photoview) == null; i++) {
                Thread.sleep(20);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            ImageView image = activity.findViewById(R.id.photoview);
            assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // True from dispatchTouchEvent means the loaded image handles touches, which the zoom
            // needs; the fallback case below expects false.
            assertTrue(image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));
            activity.findViewById(R.id.photoview_save_button).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The save result is shown as a dialog-based toast: the first child of its content
            // holds an ImageView whose drawable must come from the succeeded icon.
            android.view.ViewGroup toast = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(R.drawable.drawable_widgets_toast_icon_succeeded,
                    shadowOf(((ImageView) toast.getChildAt(0)).getDrawable()).getCreatedFromResId());
        }

        // A 120 x 80 bitmap is handed over through CustomApplication.setGcmToken; the next screen
        // has no url, only the "png" format, and must show that bitmap.
        com.alvilia.psxandroid.CustomApplication.setGcmToken(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));
        PhotoViewActivity handed = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("format", "png")).setup().get();
        ImageView image = handed.findViewById(R.id.photoview);
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // An ftp url cannot be downloaded, so the screen falls back to the image described as not
        // shown.
        PhotoViewActivity fallback = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("url", "ftp://x/photo.png")).setup().get();
        ImageView broken = fallback.findViewById(R.id.photoview);
        assertEquals("The image could not be shown.", broken.getContentDescription());
        assertFalse(broken.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    /**
     * Delivers a message as a JavaScript alert through the page's WebChromeClient, then runs the
     * main looper so any answer the screen posts is loaded before the caller checks.
     */
    private static void alert(WebView page, String message) {
        // The JsResult's receiver does nothing, so confirming or cancelling the alert has no
        // effect here.
        page.getWebChromeClient().onJsAlert(page, page.getUrl(), message, new android.webkit.JsResult(r -> { }));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Binds the connect service, builds the screen with STORE + "top" and the mode, runs posted
     * work, then drains every started intent so callers see only intents caused by their own
     * steps.
     */
    private static Activity browser(Class<? extends Activity> type, String mode) {
        Start.bindConnectService(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("url", STORE + "top").putExtra("mode", mode);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while (started() != null) {
            // the services the screen started
        }
        return activity;
    }

    /**
     * Asks the screen's WebViewClient about a url as a page navigation; true means the screen
     * handled it and the WebView will not load it.
     */
    private static boolean navigate(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.webview);
        return view.getWebViewClient().shouldOverrideUrlLoading(view, new Start.Navigation(url));
    }

    /**
     * Pops the oldest intent the application started, or returns null if none is left; each call
     * consumes what it returns.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Without a signed-in Facebook session a post ends in the error dialog; Cancel closes the screen. */
    @Test
    public void facebookShareWithoutSessionShowsError() {
        // The companion utility library is initialised before the share screen is built.
        CompanionInitializer.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Look https://store.x.gamevendor.example/item");
        FacebookShareActivity activity = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        activity.onButtonSendClick(null);
        // The error dialog's whole view tree is searched, so the message is found whichever
        // TextView holds it.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("An error occurred."));
        // After the failed post the post button stays enabled and the screen stays open until
        // Cancel is pressed.
        assertTrue(activity.findViewById(com.alvilia.psxandroid.R.id.button_post).isEnabled());
        assertFalse(activity.isFinishing());
        activity.onButtonCancelClick(null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Collects the text of every TextView under the view, depth first, with a newline after each,
     * so contains() can match any single label.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView ends the walk on its branch; only ViewGroups are searched further, and
            // any other view adds nothing.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
