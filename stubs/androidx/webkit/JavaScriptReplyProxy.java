/*
 * Stand-in for androidx.webkit's JavaScriptReplyProxy (androidx.webkit:webkit is not served by the registry
 * here): answers the page object that posted a message.
 */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
