/*
 * Wraps a command's string answer in a list and reads typed values from it by position.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A session command's answer as the string array the service returns. An empty answer is an
 * error (no session, or no live socket); a console's answer holds id, name, host, port, status.
 */
public class CommandResponse {
    private final ArrayList<String> values = new ArrayList<>();

    public CommandResponse() {
    }

    public CommandResponse(String[] values) {
        // A null array becomes an empty response, which isError treats as an error.
        if (values != null) {
            this.values.addAll(Arrays.asList(values));
        }
    }

    public CommandResponse add(String value) {
        values.add(value);
        // Returns this so adds can be chained, as in new CommandResponse().add("h").add(1000).
        return this;
    }

    public CommandResponse add(int value) {
        return add(String.valueOf(value));
    }

    public String[] toArray() {
        return values.toArray(new String[0]);
    }

    public boolean isError() {
        return values.isEmpty();
    }

    public boolean isOk() {
        return values.isEmpty();
    }

    public int getValue(int index) {
        // Parses the string at the index: throws IndexOutOfBoundsException past the end and
        // NumberFormatException for text that is not a number.
        return Integer.parseInt(values.get(index));
    }

    public ArrayList<String> getTitleList() {
        // A copy, so changing it leaves the response unchanged.
        return new ArrayList<>(values);
    }

    /** The console the answer names (id, name, host, port, status). */
    public CompanionUtilServerData getServerData() {
        // Example: ["a", "b", "h", "1000", "2"] gives port 1000 and status 2; fewer than five
        // values, or a port or status that is not a number, throws.
        return new CompanionUtilServerData(values.get(0), values.get(1), values.get(2), Integer.parseInt(values.get(3)),
                Integer.parseInt(values.get(4)), false, 0);
    }
}
