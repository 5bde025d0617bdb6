/*
 * Holds one public static int view id that any code can read or reassign.
 */
package app.resources;

public final class ViewIds
{

    public static int viewId = 2131362382;
}
