/*
 * Holds one layout resource ID in a mutable static int.
 */
package resources;

public final class ResourceIds {
    public static int layoutResId = 2131100523;
}
