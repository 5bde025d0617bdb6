/*
 * Holds one public static int identifier that other code reads through its field name.
 */
package app.resid;

public final class ColorIds {
    public static int colorPrimary = 2131558430;
}
