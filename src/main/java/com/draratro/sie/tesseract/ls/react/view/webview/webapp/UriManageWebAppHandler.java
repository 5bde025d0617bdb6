/*
 * Base handler that accepts a uri only when its full string matches one of the registered regular
 * expressions. Patterns are stored by their source string, compiled once when added, and removed
 * by the same string. With no patterns registered, every uri is rejected.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

import android.net.Uri;

import com.draratro.snei.np.android.webapp.client.util.WebAppHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * {@code UriManageWebAppHandler} allows to register Uri patterns that should be handled by the
 * sub-classes.
 */
public abstract class UriManageWebAppHandler extends WebAppHandler {

    private final Map<String, Pattern> mPatternMap;
    public UriManageWebAppHandler() {
        super();

        mPatternMap = new HashMap<>();
    }

    private boolean patternMatches(String uri) {
        boolean matchResult = false;
        for (Map.Entry<String, Pattern> patternEntry : mPatternMap.entrySet()) {
            Pattern pattern = patternEntry.getValue();
            // matches() needs the whole uri to match: "foo.*" accepts "foobar" but not "xfoo". The
            // order of the map does not matter, since any single match is enough.
            if (pattern != null && pattern.matcher(uri).matches()) {
                matchResult = true;
                break;
            }
        }

        return matchResult;
    }

    public void addPattern(String pattern) {
        if ( !mPatternMap.containsKey(pattern) ) {
            // Re-adding the same string keeps the pattern already compiled. An invalid expression
            // makes Pattern.compile throw, and nothing is stored.
            mPatternMap.put(pattern, Pattern.compile(pattern));
        }
    }

    public void addPatterns(Set<String> patterns) {
        for (String pattern : patterns) {
            this.addPattern(pattern);
        }
    }

    public void removePattern(String pattern) {
        mPatternMap.remove(pattern);
    }

    @Override
    protected boolean onValidateUri(Uri uri) {
        boolean result = patternMatches(uri.toString());

        return result;
    }
}
