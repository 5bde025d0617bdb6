/*
 * Offers a static log method that takes text; its body performs no work.
 */
package app.cookie;

public class CookieLog {

    public static void log(String text) {
    }
}
