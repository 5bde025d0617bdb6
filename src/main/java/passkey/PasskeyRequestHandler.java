/*
 * Each web message is parsed, refused if another is outstanding, and passed to CredentialClient
 * with a callback that answers through the same reply proxy. pendingReply is the only shared
 * state. It is set when a request starts and cleared either by takeReply, when that request's
 * callback fires, or by reset, when the page changes. Every failure does two things: it posts an
 * error array to the page and it reports to the PasskeyErrorListener. Callbacks compare reply
 * proxies by identity, so a late answer to a dropped request posts nothing.
 */
package passkey;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import credentials.CredentialClient;
import navigation.NavigationListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the page's WebAuthn hooks (injected on page start): a message {type: "get"|"create", request}
 * goes to Credential Manager, and the page gets ["success", response, type] or ["error", message, type].
 * One request at a time; a new page drops the one in flight.
 */
public class PasskeyRequestHandler implements WebViewCompat.WebMessageListener, NavigationListener {
    /**
     * 1 means the message could not be parsed, 2 that another request was still pending, 3 that
     * the credential call or its response failed.
     */
    public static final int REASON_INVALID_REQUEST = 1;
    public static final int REASON_REQUEST_PENDING = 2;
    public static final int REASON_CREDENTIAL_ERROR = 3;

    private final Activity activity;
    private final CredentialClient credentialClient;
    private final PasskeyErrorListener errorListener;
    /**
     * Null when idle. Otherwise it is the proxy that the current request's answer must go through.
     */
    private JavaScriptReplyProxy pendingReply = null;

    public PasskeyRequestHandler(Activity activity, CredentialClient credentialClient, PasskeyErrorListener errorListener) {
        this.activity = activity;
        this.credentialClient = credentialClient;
        this.errorListener = errorListener;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        final String type;
        final String request;
        try {
            // A missing "type" or "request", or a request that is not an object, throws
            // JSONException. The request object is turned back into text for CredentialClient.
            JSONObject json = new JSONObject(message.getData());
            type = json.getString("type");
            request = json.getJSONObject("request").toString();
        } catch (JSONException e) {
            // The type was never read here, so the error array carries "" as its third element.
            fail(replyProxy, "", REASON_INVALID_REQUEST, e);
            return;
        }
        // The running request goes on untouched. Only the new one is answered, with reason 2.
        if (pendingReply != null) {
            fail(replyProxy, type, REASON_REQUEST_PENDING, new IllegalStateException("a passkey request is in progress"));
            return;
        }
        pendingReply = replyProxy;
        // The Activity is preferred. If the handler was built with a null activity, the web view's
        // context is used.
        Context context = activity != null ? activity : view.getContext();
        CredentialClient.Callback callback = new CredentialClient.Callback() {
            @Override
            public void onResult(String responseJson) {
                JavaScriptReplyProxy reply = takeReply(replyProxy);
                if (reply != null) {
                    try {
                        // For a get, the page receives ["success", {…response…}, "get"]. A
                        // responseJson that is not a JSON object goes to the catch and is answered
                        // with reason 3.
                        reply.postMessage(new JSONArray().put("success").put(new JSONObject(responseJson)).put(type).toString());
                    } catch (JSONException e) {
                        fail(reply, type, REASON_CREDENTIAL_ERROR, e);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                JavaScriptReplyProxy reply = takeReply(replyProxy);
                if (reply != null) {
                    fail(reply, type, REASON_CREDENTIAL_ERROR, error);
                }
            }
        };
        // Any type other than "create", unknown ones included, goes to getPasskey.
        if ("create".equals(type)) {
            credentialClient.createPasskey(context, request, callback);
        } else {
            credentialClient.getPasskey(context, request, callback);
        }
    }

    @Override
    public void reset() {
        // Callbacks of the dropped request will then find their proxy no longer pending and stay
        // silent.
        pendingReply = null;
    }

    // The reply of the request in flight, once; null if a new page dropped it.
    private JavaScriptReplyProxy takeReply(JavaScriptReplyProxy reply) {
        // This is an identity comparison: it succeeds only for the proxy that is still pending,
        // and clearing the field makes a second call return null.
        if (pendingReply != reply) {
            return null;
        }
        pendingReply = null;
        return reply;
    }

    private void fail(JavaScriptReplyProxy reply, String type, int reasonCode, Exception error) {
        // String.valueOf turns a null message into "null", both in the page's array and in the
        // listener call.
        reply.postMessage(new JSONArray().put("error").put(String.valueOf(error.getMessage())).put(type).toString());
        errorListener.onError(reasonCode, String.valueOf(error.getMessage()), Log.getStackTraceString(error));
    }
}
