/*
 * Carries one int both ways: controlOsk sends it as an OSKCONTROL packet, and dispatch builds one
 * from an incoming OSKCONTROL.
 */
package com.ralverio.companionutil;

/** Ends the on-screen keyboard: 0 done, 1 cancel. */
public class OptionData {
    private final int option;

    public OptionData(int option) {
        this.option = option;
    }

    public int getOption() {
        return option;
    }

    @Override
    public String toString() {
        return "OptionData" + " option=" + option;
    }
}
