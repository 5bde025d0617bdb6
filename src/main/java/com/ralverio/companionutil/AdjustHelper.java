/*
 * Reads a view's declared width, height and padding straight from its layout attributes, then
 * writes them back multiplied by a scale factor. Callers set the scale, call loadAttributes with
 * the view's AttributeSet, then applySize and applyPadding. The apply methods use whatever
 * loadAttributes stored last. Before it runs, every stored value is 0, so the apply methods leave
 * the view untouched.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Scales a view's size, padding and size attributes (read by name from its layout) by
 * AuthManager's scale.
 */
public class AdjustHelper {

    private final View view;
    private float scale = 1.0f;
    private float width;
    private float height;
    /**
     * Left, top, right, bottom: the order setPadding takes.
     */
    private final float[] padding = new float[4];

    public AdjustHelper(View view) {
        this.view = view;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Rounds to the nearest pixel: with scale 2.5, a value of 13 becomes 32.5 and rounds to 33.
     */
    public int scale(float value) {
        return Math.round(value * scale);
    }

    public float getDensity() {
        return view.getResources().getDisplayMetrics().density;
    }

    public static float getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public void loadAttributes(AttributeSet attrs) {
        width = getDimension("layout_width", attrs);
        height = getDimension("layout_height", attrs);
        String[] names = {"paddingLeft", "paddingTop", "paddingRight", "paddingBottom"};
        float all = getDimension("padding", attrs);
        for (int i = 0; i < names.length; i++) {
            float value = getDimension(names[i], attrs);
            // A side's own attribute wins. A side that is absent or 0 takes the general padding
            // value, so padding 8 with paddingTop 4 gives 8, 4, 8, 8.
            padding[i] = value != 0 ? value : all;
        }
    }

    /** Positive sizes are scaled; MATCH_PARENT, WRAP_CONTENT and absent sizes are left. */
    public void applySize() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (width > 0) {
            params.width = scale(width);
        }
        if (height > 0) {
            params.height = scale(height);
        }
        // Set again so the view picks up its changed params.
        view.setLayoutParams(params);
    }

    public void applyPadding() {
        // All four at 0 means no padding was declared, so the view keeps its existing padding.
        if (padding[0] == 0 && padding[1] == 0 && padding[2] == 0 && padding[3] == 0) {
            return;
        }
        view.setPadding(scale(padding[0]), scale(padding[1]), scale(padding[2]), scale(padding[3]));
    }

    /** A dimension attribute ("12.0dip", "12px", "12sp") as its number, 0 when absent. */
    public float getDimension(String name, AttributeSet attrs) {
        return getFloat(name, attrs);
    }

    public float getFloat(String name, AttributeSet attrs) {
        if (attrs == null) {
            return 0;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                String value = attrs.getAttributeValue(i);
                int end = 0;
                // Keeps the leading run of sign, digit and dot characters: "12.0dip" gives "12.0"
                // and "-4px" gives "-4".
                while (end < value.length() && "-.0123456789".indexOf(value.charAt(end)) >= 0) {
                    end++;
                }
                try {
                    return Float.parseFloat(value.substring(0, end));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        // An absent attribute is 0, which the apply methods treat as not set.
        return 0;
    }
}
