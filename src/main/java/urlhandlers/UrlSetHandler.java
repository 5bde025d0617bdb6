/*
 * Decides whether a URL belongs to this handler by testing it against a set of regular expressions
 * that can be replaced at any time. When a URL matches, handling goes to the subclass's
 * onUrlMatched. Until setUrls is called the list is empty, so no URL is claimed.
 */
package urlhandlers;

import android.net.Uri;
import android.webkit.WebView;

import app.webview.links.WebUrlHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Claims the URLs that one of its regular expressions finds; what happens to them is onUrlMatched's. */
public abstract class UrlSetHandler extends WebUrlHandler {
    /**
     * Volatile, and only ever replaced with a new list, never changed in place. A thread reading
     * it in matchesUrl therefore sees either the old list or the new one, never a half-built one.
     */
    private volatile List<Pattern> patterns = new ArrayList<>();

    protected abstract boolean onUrlMatched(WebView view, Uri url);

    /**
     * All patterns are compiled into a local list first. If one is invalid, Pattern.compile throws
     * before the swap and the previous patterns stay in effect. An empty set clears every match.
     */
    public void setUrls(Set<String> urls) {
        List<Pattern> compiled = new ArrayList<>();
        for (String url : urls) {
            compiled.add(Pattern.compile(url));
        }
        this.patterns = compiled;
    }

    @Override
    protected boolean matchesUrl(Uri uri) {
        String url = uri.toString();
        for (Pattern pattern : this.patterns) {
            if (pattern.matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean handleUrl(WebView webView, Uri uri) {
        return onUrlMatched(webView, uri);
    }
}
