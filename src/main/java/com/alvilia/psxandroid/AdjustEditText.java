/*
 * A text field that resizes itself, its padding, its minimum width and its text size by the scale
 * AuthManager reports, with the work done by AdjustHelper. The constructor reads the layout
 * attributes once through init. adjust then applies the current scale each time the view is
 * attached and before each draw. The scaled minimum width and text size are cached, so setMinWidth
 * and setTextSize run only when the scaled value differs from the one applied last.
 */
package com.alvilia.psxandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.ralverio.companionutil.AdjustHelper;
import com.ralverio.companionutil.AuthManager;
import com.alvilia.psxandroid.util.Logger;

public class AdjustEditText extends EditText {
    
    private AdjustHelper adjustHelper;
    private static final String LOG_TAG = AdjustEditText.class.getSimpleName();
    private float minWidthAttr;
    private float textSizeAttr;
    /**
     * These are the last scaled values passed to setMinWidth and setTextSize. Both start at 0, so
     * the first adjust that yields a nonzero value always applies it.
     */
    private int lastMinWidth;
    private int lastTextSize;
    
    public AdjustEditText(Context context, AttributeSet attrs) {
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
        // adjust runs before super.onDraw, so the text is painted with the scale read for this
        // frame.
        adjust();
        super.onDraw(canvas);
    }
    
    public void adjust() {
        // In the layout editor, or before AuthManager has an instance, nothing happens. If init
        // also returned early, minWidthAttr and textSizeAttr keep their default of 0.
        if (!isInEditMode() && isReady()) {
            adjustHelper.setScale(AuthManager.getInstance().getScale());
            adjustHelper.applySize();
            adjustHelper.applyPadding();
            
            if(lastMinWidth != adjustHelper.scale(minWidthAttr)){
                lastMinWidth = adjustHelper.scale(minWidthAttr);
                setMinWidth(lastMinWidth);
                
            }
            
            if(lastTextSize != adjustHelper.scale(textSizeAttr)){
                lastTextSize = adjustHelper.scale(textSizeAttr);
                // The size is given as pixels, so setTextSize applies no further unit conversion
                // to the scaled value.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, lastTextSize);
            }
        }
    }
    
    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode() || !isReady()) {
            return;
        }
        adjustHelper.loadAttributes(attrs);
        minWidthAttr = adjustHelper.getDimension("minWidth", attrs);
        textSizeAttr = adjustHelper.getDimension("textSize", attrs);
    }
    
    private boolean isReady() {
        return adjustHelper != null && AuthManager.getInstance() != null;
    }
    
}
