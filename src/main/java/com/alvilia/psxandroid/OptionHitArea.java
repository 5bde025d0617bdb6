/*
 * Decides whether a touch that started on the OPTION button has moved off it by comparing its
 * offset from the button's top left corner with a box sized from the screen's dpi. At 160 dpi the
 * box is 80 by 48 pixels, and points on its edges still count as inside.
 */
package com.alvilia.psxandroid;

/** Where a touch that began on the OPTION button still counts as on it: 0.5 by 0.3 inches at the screen's density. */
public class OptionHitArea {
    private final float width;
    private final float height;

    public OptionHitArea(int dpi) {
        width = 0.5f * dpi;
        height = 0.3f * dpi;
    }

    /** x and y from the button's top left corner. */
    public boolean isOutside(float x, float y) {
        return x < 0 || y < 0 || x > width || y > height;
    }
}
