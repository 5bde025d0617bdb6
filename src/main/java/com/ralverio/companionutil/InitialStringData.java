/*
 * Immutable snapshot of the console's text field when the on-screen keyboard starts, built by
 * SessionConnection.dispatch from an OSK packet. Packet fields 2 to 4 become the three flags, each
 * true only for "1", and fields 5 to 7 become the validation mode, enter action and maximum
 * length; field 8 is the starting text.
 */
package com.ralverio.companionutil;

/** The console's text field the on-screen keyboard mirrors: validationMode 1/4/5 ASCII, 2/3 digits; enterAction 1 send, 2 search, 3 go, else enter. */
public class InitialStringData {
    /**
     * Packet field 1, kept as sent; nothing here interprets it.
     */
    private final int result;
    private final boolean password;
    private final boolean multiLine;
    private final boolean capitalizeSentences;
    private final int validationMode;
    private final int enterAction;
    /**
     * Taken as sent; nothing here clamps it or checks it against the length of text.
     */
    private final int maxLength;
    private final String text;

    public InitialStringData(int result, boolean password, boolean multiLine, boolean capitalizeSentences, int validationMode, int enterAction, int maxLength, String text) {
        this.result = result;
        this.password = password;
        this.multiLine = multiLine;
        this.capitalizeSentences = capitalizeSentences;
        this.validationMode = validationMode;
        this.enterAction = enterAction;
        this.maxLength = maxLength;
        this.text = text;
    }

    public int getResult() {
        return result;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public boolean isCapitalizeSentences() {
        return capitalizeSentences;
    }

    public int getValidationMode() {
        return validationMode;
    }

    public int getEnterAction() {
        return enterAction;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "InitialStringData" + " result=" + result + " password=" + password + " multiLine=" + multiLine + " capitalizeSentences=" + capitalizeSentences + " validationMode=" + validationMode + " enterAction=" + enterAction + " maxLength=" + maxLength + " text=" + text;
    }
}
