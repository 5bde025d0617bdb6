/*
 * Stand-in for androidx.webkit's WebMessageCompat (androidx.webkit:webkit is not served by the registry here):
 * a message a page posted.
 */
package androidx.webkit;

public class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
