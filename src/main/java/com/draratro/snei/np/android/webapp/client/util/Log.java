/*
 * Receives the web-app client's debug lines, one call per line with its tag and already formatted
 * text.
 */
package com.draratro.snei.np.android.webapp.client.util;

/** The logger an app hands to WebAppClient.setLog for the web-app client's debug lines. */
public interface Log {
    void d(String tag, String message);
}
