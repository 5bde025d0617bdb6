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
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.activity.FacebookShareActivity;
import com.alvilia.psxandroid.activity.InAppWebviewActivity;
import com.alvilia.psxandroid.activity.InAppWebviewGeneralActivity;
import com.alvilia.psxandroid.activity.SelectActivity;
import com.ralverio.companionutil.CompanionInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The old native app's in-app browsers, sub web views and share screen through their own classes. */
@RunWith(RobolectricTestRunner.class)
public class OldNativeBrowserTest {
    private static final String STORE = "https://store.x.gamevendor.example/";
    private static final String PAYPAL = "https://account.wallet.example/liquid/cam/account/mywallet/add-paypal.action";

    /** J9: the in-app browser keeps store links, sends others out; its header goes back, its menu copies the page's
     *  url and Close returns to the main view. */
    @Test
    public void inAppBrowserKeepsStoreLinksAndHeaderWorks() {
        Activity activity = browser(InAppWebviewActivity.class, "store");
        WebView view = activity.findViewById(R.id.webview);
        assertEquals(STORE + "top", shadowOf(view).getLastLoadedUrl());
        view.getWebViewClient().onPageFinished(view, STORE + "top");
        assertFalse(navigate(activity, STORE + "item"));
        assertNull(started());
        shadowOf(view).pushEntryToHistory(STORE + "item");
        assertTrue(navigate(activity, "https://other.example/news"));
        assertEquals("https://other.example/news", started().getDataString());
        activity.findViewById(R.id.buttonHeaderBack).performClick();
        assertFalse(view.canGoBack());
        activity.findViewById(R.id.buttonHeaderBrowser).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_option_menu).getVisibility());
        ((InAppWebviewActivity) activity).onClickMenuCopyUrl(null);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_option_menu).getVisibility());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(STORE + "top", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.buttonHeaderClose).performClick();
        Intent main = started();
        assertEquals(SelectActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("scecompcall://showMainView", main.getStringExtra("url"));
    }

    /** J10: the general in-app browser sends every link out, a store link too. */
    @Test
    public void generalBrowserSendsEveryLinkOut() {
        Activity activity = browser(InAppWebviewGeneralActivity.class, "general");
        assertTrue(navigate(activity, STORE + "item"));
        assertEquals(STORE + "item", started().getDataString());
    }

    /** Rules of the in-app browser's modes: PayPal's page goes out (its bare "?" form is only stopped); the
     *  white-listed hosts stay only in debug builds (this is a release build); grc keeps store links and sends
     *  account pages out; the privacy settings page's close and unknown error (999). */
    @Test
    public void inAppBrowserModesRouteLinks() {
        Activity store = browser(InAppWebviewActivity.class, "store");
        assertTrue(navigate(store, PAYPAL));
        assertEquals(PAYPAL, started().getDataString());
        assertTrue(navigate(store, PAYPAL + "?"));
        assertNull(started());
        assertTrue(navigate(store, "https://onboard-e1.storage.example/x"));
        assertEquals("https://onboard-e1.storage.example/x", started().getDataString());

        Activity grc = browser(InAppWebviewActivity.class, "grc");
        assertFalse(navigate(grc, STORE + "item"));
        assertTrue(navigate(grc, "https://id.x.gamevendor.example/signin"));
        assertEquals("https://id.x.gamevendor.example/signin", started().getDataString());

        Activity privacy = browser(InAppWebviewActivity.class, "privacySetting");
        assertTrue(navigate(privacy, "sieccresult://error?code=999"));
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.layout_webview_unknown_error).getVisibility());
        assertTrue(navigate(privacy, "sieccresult://close"));
        assertEquals("scecompcall://showMainView", started().getStringExtra("url"));
    }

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

    private static boolean navigate(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.webview);
        return view.getWebViewClient().shouldOverrideUrlLoading(view, new Start.Navigation(url));
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** J25: without a signed-in Facebook session a post ends in the error dialog; Cancel closes the screen. */
    @Test
    public void facebookShareWithoutSessionShowsError() {
        CompanionInitializer.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Look https://store.x.gamevendor.example/item");
        FacebookShareActivity activity = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        activity.onButtonSendClick(null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("An error occurred."));
        assertTrue(activity.findViewById(com.alvilia.psxandroid.R.id.button_post).isEnabled());
        assertFalse(activity.isFinishing());
        activity.onButtonCancelClick(null);
        assertTrue(activity.isFinishing());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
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
