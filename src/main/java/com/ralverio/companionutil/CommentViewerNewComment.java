/*
 * An immutable wrapper around one relayed comment's string, which toString prints for debug lines.
 */
package com.ralverio.companionutil;

/** A comment the console relays. */
public class CommentViewerNewComment {
    private final String value;

    public CommentViewerNewComment(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CommentViewerNewComment" + " value=" + value;
    }
}
