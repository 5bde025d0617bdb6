/*
 * ImageButton whose size and padding follow the AuthManager scale. AdjustHelper reads the view's
 * attributes once at construction, and resize applies the current scale on attach and again before
 * every draw. Both steps are skipped in the layout editor or when AuthManager has no instance.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CompanionUtilAdjustImageButton extends ImageButton {

    private static final String TAG = CompanionUtilAdjustImageButton.class.getSimpleName();

    /**
     * Field initializers run before the constructor body, so readAttributes always finds this set.
     */
    private AdjustHelper resizer = new AdjustHelper(this);

    public CompanionUtilAdjustImageButton(Context context, AttributeSet attrs) {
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
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode() || !canResize()) {
            return;
        }
        resizer.loadAttributes(attrs);
    }

    private boolean canResize() {
        return resizer != null && AuthManager.getInstance() != null;
    }

}
