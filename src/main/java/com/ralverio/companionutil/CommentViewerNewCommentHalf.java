/*
 * An immutable wrapper around one relayed part comment's string, which toString prints for debug
 * lines.
 */
package com.ralverio.companionutil;

/** A part comment the console relays. */
public class CommentViewerNewCommentHalf {
    private final String value;

    public CommentViewerNewCommentHalf(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CommentViewerNewCommentHalf" + " value=" + value;
    }
}
