/*
 * An image view that resizes itself and its padding by the scale AuthManager reports, through
 * AdjustHelper. Layout attributes are loaded into the helper once, in the constructor. The scale
 * is read and applied again on attach and before every draw, so a change in the reported scale
 * shows on the next frame.
 */
package com.alvilia.psxandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralverio.companionutil.AdjustHelper;
import com.ralverio.companionutil.AuthManager;
import com.alvilia.psxandroid.util.Logger;

public class AdjustImageView extends ImageView {
    private AdjustHelper adjustHelper;
    private static final String LOG_TAG = AdjustImageView.class.getSimpleName();
    
    public AdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adjustHelper = new AdjustHelper(this);
        init(context, attrs);
    }
    
    @Override
    protected void onAttachedToWindow() {
        Logger.debug(LOG_TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();
        adjust();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Logger.debug(LOG_TAG, "### onDraw ###");
        adjust();
        super.onDraw(canvas);
    }
    
    private void adjust() {
        if (!isInEditMode() && isReady()) {
            adjustHelper.setScale(AuthManager.getInstance().getScale());
            adjustHelper.applySize();
            adjustHelper.applyPadding();
        }
    }
    
    private void init(Context context, AttributeSet attrs) {
        // In the layout editor, or while AuthManager has no instance, no attributes are loaded
        // into the helper.
        if (isInEditMode() || !isReady()) {
            return;
        }
        adjustHelper.loadAttributes(attrs);
    }
    
    /**
     * True only once the helper exists and AuthManager.getInstance returns an instance.
     */
    private boolean isReady(){
        return adjustHelper != null && AuthManager.getInstance() != null;
    }
}
