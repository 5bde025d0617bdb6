/*
 * Turns the page server's status into what the second screen needs, taken either from one HTTPD
 * result or from the shared HttpdStatusHolder, and parses the option text once at construction.
 */
package com.ralverio.companionutil;

/**
 * What the second screen shows, from the console's page server (the session's HTTPD event): mode 3 is the
 * console's page, any other mode nothing; the page server's port; from the event's option "ORIENTATION,WIDE" the
 * page's orientation (1 portrait, 2 landscape, else either) and whether it is laid out wide (1).
 */
public class SecondScreenStatus {
    private final int mode;
    private final int port;
    private final int orientation;
    private final boolean wideViewport;

    SecondScreenStatus(int status, int port, String option) {
        this.mode = status;
        this.port = port;
        // A null option gives no values; "1,1" gives orientation 1 and wide true, while "x,1"
        // gives orientation 0 but still wide true, since each part is checked on its own.
        String[] values = option == null ? new String[0] : option.split(",");
        // Only an all-digit first value is parsed; text or an empty value falls back to 0.
        this.orientation = values.length > 0 && values[0].matches("\\d+") ? Integer.parseInt(values[0]) : 0;
        this.wideViewport = values.length > 1 && values[1].equals("1");
    }

    static SecondScreenStatus of(HttpdStatusResult result) {
        return new SecondScreenStatus(result.getStatus(), result.getPort(), result.getOption());
    }

    /** As the session last told of it. */
    static SecondScreenStatus current() {
        HttpdStatusHolder holder = HttpdStatusHolder.getInstance();
        return new SecondScreenStatus(holder.getStatus(), holder.getPort(), holder.getOption());
    }

    public int getMode() {
        return mode;
    }

    public int getPort() {
        return port;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isWideViewport() {
        return wideViewport;
    }
}
