package com.alvilia.psxandroid;

/** Where a touch that began on the BACK button still counts as on it: half the screen's width, 0.3 inches high. */
public class BackHitArea {
    private final float width;
    private final float height;

    public BackHitArea(int dpi, int screenWidth) {
        width = screenWidth / 2f;
        height = 0.3f * dpi;
    }

    /** x and y from the button's top left corner. */
    public boolean isOutside(float x, float y) {
        return x < 0 || y < 0 || x > width || y > height;
    }
}
