/*
 * At 160 dpi the square is 64 pixels on each side; a point on its right or bottom edge still
 * counts as inside.
 */
package com.alvilia.psxandroid;

/** Where a touch that began on the PS button still counts as on it: the button's 0.4-inch square at the screen's density. */
public class PsHitArea {
    private final float size;

    public PsHitArea(int dpi) {
        size = 0.4f * dpi;
    }

    /** x and y from the button's top left corner. */
    public boolean isOutside(float x, float y) {
        return x < 0 || y < 0 || x > size || y > size;
    }
}
