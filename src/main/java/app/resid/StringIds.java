/*
 * Holds one public static int identifier that other code reads through its field name.
 */
package app.resid;

public final class StringIds {
    public static int appBarTitle = 2131099684;
}
