/*
 * Holds mutable integer insets for four edges. toString lists them top, left, bottom, right.
 */
package app.device;

public class EdgeInsets {
    public int left;
    public int top;
    public int right;
    public int bottom;

    @Override
    public String toString() {
        return "t: " + Integer.toString(top) + " l: " + Integer.toString(left) + " b: " + Integer.toString(bottom) + " r: " + Integer.toString(right);
    }
}
