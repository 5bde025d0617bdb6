/*
 * Button that rescales its size, padding, minimum width and text size by the scale from
 * AuthManager. Attributes are read once in the constructor through AdjustHelper, and resize
 * reapplies the scale on attach and before every draw, so a new scale shows on the next frame.
 * Nothing happens in the layout editor or while AuthManager has no instance.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class CompanionUtilAdjustButton extends Button {

    private static final String TAG = CompanionUtilAdjustButton.class.getSimpleName();

    private AdjustHelper resizer = new AdjustHelper(this);

    private float minWidthAttr;
    /**
     * The applied fields cache the last scaled results, so setMinWidth and setTextSize, which
     * request a new layout, run only when the scaled value changes rather than on every draw. They
     * start at 0, so the first nonzero result is always applied.
     */
    private int appliedMinWidth;

    private float textSizeAttr;
    private int appliedTextSize;

    public CompanionUtilAdjustButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.debug(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        resize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Logger.debug(TAG, "### onDraw ###");
        resize();
        super.onDraw(canvas);
    }

    private void resize() {
        if (isInEditMode() || !canResize()) {
            return;
        }
        resizer.setScale(AuthManager.getInstance().getScale());
        resizer.applySize();
        resizer.applyPadding();

        //for button
        if (appliedMinWidth != resizer.scale(minWidthAttr)) {
            appliedMinWidth = resizer.scale(minWidthAttr);
            setMinWidth(appliedMinWidth);
        }
        if (appliedTextSize != resizer.scale(textSizeAttr)) {
            appliedTextSize = resizer.scale(textSizeAttr);
            // COMPLEX_UNIT_PX takes the scaled value as raw pixels, with no further density
            // conversion.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, appliedTextSize);
        }

    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode() || !canResize()) {
            return;
        }
        resizer.loadAttributes(attrs);

        //for button
        minWidthAttr = resizer.getDimension("minWidth", attrs);
        textSizeAttr = resizer.getDimension("textSize", attrs);

    }

    private boolean canResize() {
        return resizer != null && AuthManager.getInstance() != null;
    }

}
