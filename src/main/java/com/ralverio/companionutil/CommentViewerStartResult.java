/*
 * An immutable wrapper around the string of a comment viewer start answer, which toString prints
 * for debug lines.
 */
package com.ralverio.companionutil;

/** The console's answer to a comment viewer start. */
public class CommentViewerStartResult {
    private final String value;

    public CommentViewerStartResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CommentViewerStartResult" + " value=" + value;
    }
}
