/*
 * An immutable value carrying one keyboard text change exactly as passed in; nothing here checks
 * that the indexes and lengths fall within the text.
 */
package com.ralverio.companionutil;

/** An edit of the on-screen keyboard's text (pre-edit range, caret, edit range) and the text after it. */
public class ChangeStringData {
    private final int preEditIndex;
    private final int preEditLength;
    private final int caretIndex;
    private final int editIndex;
    private final int editLength;
    private final String text;

    /**
     * Stored unchanged in this order: pre-edit index and length, caret, edit index and length,
     * then text. A caller who swaps any of the five ints gets no error.
     */
    public ChangeStringData(int preEditIndex, int preEditLength, int caretIndex, int editIndex, int editLength, String text) {
        this.preEditIndex = preEditIndex;
        this.preEditLength = preEditLength;
        this.caretIndex = caretIndex;
        this.editIndex = editIndex;
        this.editLength = editLength;
        this.text = text;
    }

    public int getPreEditIndex() {
        return preEditIndex;
    }

    public int getPreEditLength() {
        return preEditLength;
    }

    public int getCaretIndex() {
        return caretIndex;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public int getEditLength() {
        return editLength;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Lists every field, for debug lines.
        return "ChangeStringData" + " preEditIndex=" + preEditIndex + " preEditLength=" + preEditLength + " caretIndex=" + caretIndex + " editIndex=" + editIndex + " editLength=" + editLength + " text=" + text;
    }
}
