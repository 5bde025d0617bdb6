/*
 * Holds a mutable integer rectangle, an origin plus width and height, with a readable toString for
 * logging.
 */
package app.device;

public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    @Override
    public String toString() {
        return "x: " + Integer.toString(x) + " y: " + Integer.toString(y) + " w: " + Integer.toString(width) + " h: " + Integer.toString(height);
    }
}
