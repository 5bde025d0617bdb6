/*
 * Loads a request URI in a WebView and reports a single outcome bundle to LibraryGlobal. onCreate
 * marks the window secure, reads the request and redirect URIs from saved state or the launch
 * extras, then restores the saved page or loads the request URI, with RedirectWebClient routing
 * navigation callbacks back into the activity. The onRootUrl callback delivers a bundle holding
 * the redirect string, a result-code callback delivers an error bundle with that code and the
 * URI's query, and finish or a finishing destroy delivers a fallback code. The finished flag lets
 * only the first of these through.
 */
package auth.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import app.util.Logger;
import library.LibraryGlobal;
import web.AbstractWebAppHandler;
import web.WebCookieManager;

public abstract class AuthRedirectActivity extends Activity {
    /**
     * Keys for the state written in onSaveInstanceState and read back by parseRequest; the
     * canonical class name prefix keeps them apart from other keys in the same bundle.
     */
    private static final String WEBVIEW_STATE_KEY = AuthRedirectActivity.class.getCanonicalName() + ".xkm";
    private static final String REQUEST_URI_KEY = AuthRedirectActivity.class.getCanonicalName() + ".y8K";
    private static final String REDIRECT_URI_KEY = AuthRedirectActivity.class.getCanonicalName() + ".iN3";

    private Uri requestUri = null;
    private Uri redirectUri = null;
    private WebView webView = null;
    private Bundle savedState = null;
    private RedirectWebClient authService = null;
    /**
     * Set before the first outcome is delivered; sendResult and sendResponse test it so later
     * outcomes are dropped, and initWindow clears it at creation.
     */
    private boolean finished = false;
    /**
     * Created in onCreate only after a valid request, so finish skips the cookie flush when setup
     * failed early.
     */
    private WebCookieManager callback = null;

    /**
     * The success bundle holds no reason code, so deliverResponse reads the code as 0 and routes
     * it to deliverSuccess.
     */
    private Bundle createAuthResponse(String redirectUri) {
        final Bundle response = new Bundle();
        response.putString("MPc", redirectUri);
        // The redirect URI may carry the authorization code, so it is not logged.
        Logger.debugWithSource("WebView", "newAuthorizationResponse");
        return response;
    }

    private void sendResultCode(int reasonCode) {
        sendResult(reasonCode, null);
    }

    /**
     * The flag is set before delivery, so a re-entrant call made while delivering is ignored as
     * well.
     */
    private void sendResult(int reasonCode, Uri redirectUri) {
        if (!finished) {
            finished = true;
            final Bundle response = createErrorResponse(reasonCode);
            if (redirectUri != null) {
                response.putString("mzX", redirectUri.getQuery());
            }
            deliverResponse(response);
        }
    }

    /**
     * When no activity handles ACTION_VIEW the failure is only logged and nothing else happens.
     */
    private void openInBrowser(Uri redirectUri) {
        try {
            final Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(redirectUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.errorWithFormat("WebView", "%s: %s", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * A null bundle is replaced by an error bundle with the same code parseRequest returns for bad
     * input.
     */
    private void sendResponse(Bundle response) {
        if (!finished) {
            finished = true;
            if (response == null) {
                response = createErrorResponse(-1895825153);
            }

            deliverResponse(response);
        }
    }

    /**
     * Returns 0 as success; onCreate treats any other value as a reason code for finishWithError.
     */
    private int initWindow(Bundle savedInstanceState) {
        finished = false;
        if (isSecureWindow()) {
            // FLAG_SECURE: keep the window content out of screenshots and recents
            this.getWindow().addFlags(8192);
        }

        return 0;
    }

    /**
     * The reason code is logged in hex, e.g. 255 logs as 0x000000ff; a code of 0 would be routed
     * to deliverSuccess by deliverResponse.
     */
    private Bundle createErrorResponse(int reasonCode) {
        Bundle response = new Bundle();
        response.putInt("pD3", reasonCode);
        Logger.debugWithSource("WebView", "newErrorResponse, reasonCode=0x%08x)", reasonCode);
        return response;
    }

    /**
     * Sending first means the fallback code that finish sends is dropped by the finished check.
     */
    private void finishWithResult(int reasonCode, Uri ctx) {
        sendResult(reasonCode, ctx);
        finish();
    }

    private void finishWithRedirect(String redirectUri) {
        sendResponse(createAuthResponse(redirectUri));
        finish();
    }

    /**
     * Reads both URI strings from saved state on recreation, else from the launch extras; returns
     * 0 and creates the client only when both are non-empty, otherwise a nonzero reason code.
     */
    private int parseRequest(Bundle savedInstanceState) {
        final Bundle webViewState;
        final String requestUriString;
        final String redirectUriString;

        if (savedInstanceState != null) {
            webViewState = savedInstanceState.getBundle(WEBVIEW_STATE_KEY);
            requestUriString = savedInstanceState.getString(REQUEST_URI_KEY);
            redirectUriString = savedInstanceState.getString(REDIRECT_URI_KEY);
        } else {
            final Intent intent = getIntent();
            final Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Logger.error("WebView", "Extras bundle is null.");
                return -1895825153;
            }

            // Lets a subclass rewrite the request URI before the next line reads it.
            sanitizeExtras(bundle);
            requestUriString = bundle.getString("GnH");
            redirectUriString = bundle.getString("jYf");
            webViewState = null;
        }

        if (TextUtils.isEmpty(requestUriString)) {
            Logger.error("WebView", "requestUriString is null.");
            return -1895825153;
        }

        requestUri = Uri.parse(requestUriString);
        if (requestUri == null) {
            Logger.errorWithFormat("WebView", "Failed to parse. requestUriString=%s", requestUriString);
            return -1895825153;
        }

        if (TextUtils.isEmpty(redirectUriString)) {
            Logger.error("WebView", "redirectUriString is null.");
            return -1895825153;
        }

        redirectUri = Uri.parse(redirectUriString);
        if (redirectUri == null) {
            Logger.errorWithFormat("WebView", "Failed to parse. redirectUriString=%s", redirectUriString);
            return -1895825153;
        }

        // Assigned only after both URIs validate; onCreate restores it instead of loading the
        // request URI.
        savedState = webViewState;
        authService = new RedirectWebClient(requestUri, redirectUri);
        return 0;
    }

    private void finishWithError(int reasonCode) {
        sendResultCode(reasonCode);
        finish();
    }

    /**
     * A missing reason code reads as 0 and goes to deliverSuccess, any other code to deliverError.
     * If LibraryGlobal is not initialized the bundle is only logged and dropped, and since callers
     * already set finished it is not retried.
     */
    private void deliverResponse(Bundle response) {
        LibraryGlobal libraryGlobal = LibraryGlobal.getInstance();
        if (libraryGlobal.isInitialized()) {
            int resultCode = response.getInt("pD3", 0);
            if (resultCode == 0) {
                libraryGlobal.deliverSuccess(response);
            } else {
                libraryGlobal.deliverError(response);
            }

            finished = true;
        } else {
            Logger.error("WebView", "LibraryGlobal is null)");
        }
    }

    /**
     * onPrepareExtras sees a fresh bundle holding only the two URI extras, and only the request
     * URI is copied back, so changes to the redirect URI or other keys are discarded.
     */
    private void sanitizeExtras(Bundle bundle) {
        Bundle modifiedInputExtras = new Bundle();
        modifiedInputExtras.putString("GnH", bundle.getString("GnH"));
        modifiedInputExtras.putString("jYf", bundle.getString("jYf"));
        onPrepareExtras(modifiedInputExtras);
        // Only the request URI may be changed by subclasses.
        bundle.putString("GnH", modifiedInputExtras.getString("GnH"));
    }

    @Override
    public void finish() {
        // When an outcome was already sent the finished check drops this, so it only reports when
        // the screen closes without a result.
        sendResultCode(-2146500607);
        if (callback != null) {
            callback.flushCookies();
        }

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each step returns 0 on success; a nonzero value is a reason code that finishWithError
        // reports before ending the activity.
        int rv1 = initWindow(savedInstanceState);
        if (rv1 != 0) {
            finishWithError(rv1);
        } else {
            rv1 = parseRequest(savedInstanceState);
            if (rv1 != 0) {
                finishWithError(rv1);
            } else {
                // The page loads in the screen's web view, whose navigations go through the client.
                callback = new WebCookieManager(getApplicationContext());
                webView = new WebView(this);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return authService.shouldHandleUrl(view, url);
                    }
                });
                setContentView(webView);
                // A recreated activity gets its saved page history back instead of starting over
                // at the request URI.
                if (savedState != null) {
                    webView.restoreState(savedState);
                } else {
                    webView.loadUrl(requestUri.toString());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only a finishing destroy reports the fallback code; a destroy for a configuration change
        // leaves the flow open to resume from the saved state.
        if (this.isFinishing()) {
            sendResultCode(-2146500607);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the keys parseRequest reads, so a recreated activity resumes the same page without
        // re-reading the launch extras.
        super.onSaveInstanceState(outState);
        if (requestUri != null) {
            outState.putString(REQUEST_URI_KEY, requestUri.toString());
        }

        if (redirectUri != null) {
            outState.putString(REDIRECT_URI_KEY, redirectUri.toString());
        }

        if (webView != null) {
            Bundle webViewBundle = new Bundle();
            webView.saveState(webViewBundle);
            outState.putBundle(WEBVIEW_STATE_KEY, webViewBundle);
        }
    }

    /**
     * Subclasses may return false to skip the secure-window flag in initWindow.
     */
    protected boolean isSecureWindow() {
        return true;
    }

    /**
     * Answer returned by RedirectWebClient.handleOutboundUrl; subclasses override it to change how
     * outbound URLs are treated.
     */
    protected boolean shouldOverrideUrl(WebView view, Uri redirectUri) {
        return true;
    }

    /**
     * Called by sanitizeExtras with a copy holding the request and redirect URI extras; only a
     * change to the request URI takes effect.
     */
    protected void onPrepareExtras(Bundle inputExtras) {
    }

    /**
     * Default opens the URI outside the app through openInBrowser; subclasses may override it.
     */
    protected void onOpenUri(WebView view, Uri redirectUri) {
        openInBrowser(redirectUri);
    }

    /**
     * The onRootUrl callback ends the flow as a success carrying the redirect string, a result
     * code ends it with that code, and outbound and open requests go to the overridable hooks.
     */
    private class RedirectWebClient extends AbstractWebAppHandler {
        public RedirectWebClient(Uri requestUri, Uri redirectUri) {
            super(requestUri, redirectUri);
        }

        @Override
        protected boolean handleOutboundUrl(WebView view, Uri redirectUri) {
            return shouldOverrideUrl(view, redirectUri);
        }

        @Override
        protected void onRootUrl(WebView view, Uri redirectUri) {
            finishWithRedirect(redirectUri.toString());
        }

        @Override
        protected void handleResultCode(WebView view, Uri ctx, int reasonCode) {
            finishWithResult(reasonCode, ctx);
        }

        @Override
        protected void handleOpenUrl(WebView view, Uri redirectUri) {
            onOpenUri(view, redirectUri);
        }
    }
}
