/*
 * Holds two public static int identifiers that other code reads through their field names.
 */
package app.resid;

public final class DrawableIds {
    public static int ic_first = 2131231230;
    public static int ic_second = 2131231248;
}
