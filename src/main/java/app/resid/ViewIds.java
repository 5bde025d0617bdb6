/*
 * Holds two public static int identifiers that other code reads through their field names.
 */
package app.resid;

public final class ViewIds {
    public static int viewFirst = 2131362229;
    public static int viewSecond = 2131362386;
}
