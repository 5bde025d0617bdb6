/*
 * An immutable wrapper around one comment viewer event's string, which toString prints for debug
 * lines.
 */
package com.ralverio.companionutil;

/** A comment viewer event from the console. */
public class CommentViewerEvent {
    private final String value;

    public CommentViewerEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CommentViewerEvent" + " value=" + value;
    }
}
