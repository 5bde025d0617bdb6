/*
 * Header TextView that fits its text to a list of sizes from the numbered attributes "textSize0",
 * "textSize1" and so on, then centers the text on its parent by setting left padding. resize2 runs
 * after every measure and layout. It scales the first size by the AuthManager scale, steps down
 * through later sizes while the text is wider than the last layout bounds, and then computes the
 * padding. onLayout stores those bounds before calling it.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CompanionUtilAdjustHeaderTextView extends TextView {

    private static final String TAG = CompanionUtilAdjustHeaderTextView.class.getSimpleName();
    private AdjustHelper resizer;
    private Context context;
    private int layoutLeft, layoutTop, layoutRight, layoutBottom;
    private final List<Float> textSizes = new ArrayList<>();

    public CompanionUtilAdjustHeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.resizer = new AdjustHelper(this);
        this.layoutLeft = -1;
        this.layoutTop = -1;
        this.layoutRight = -1;
        this.layoutBottom = -1;
        this.context = context;
        Logger.verbose(TAG, "=============================================");
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        resize2();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutLeft = left;
        layoutTop = top;
        layoutRight = right;
        layoutBottom = bottom;
        Logger.verbose(TAG, "onLayout" + left + "," + top + "," + right + "," + bottom);
        resize2();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode() || !canResize()) {
            return;
        }
        resizer.loadAttributes(attrs);

        // Reads indexes from 0 upward and stops at the first value that reads as 0, so a gap ends
        // the list; e.g. textSize0=20, textSize1=16 and no textSize2 give [20, 16].
        int i = 0;
        while (true) {
            String textSizeId = "textSize" + i;
            float textSize = resizer.getFloat(textSizeId, attrs);
            if (textSize == 0.0f) {
                break;
            }
            textSizes.add(textSize);
            i++;
        }
    }

    void resize2() {
        if (isInEditMode() || !canResize()) {
            return;
        }

        resizer.setScale(AuthManager.getInstance().getScale());

        Logger.verbose(TAG, "-------------------resize()--------------------------");

        // Recovers the scale as a float from the integer scale result, keeping three decimals;
        // e.g. scale(1000) = 1500 gives 1.5.
        float displayRatio = (float) resizer.scale(1000.0f);
        displayRatio /= 1000.0f;
        Logger.verbose(TAG, "ratio:" + displayRatio + ", density:" + resizer.getDensity());

        int width = (int) AdjustHelper.getDisplayWidth(context);
        if (getParent() instanceof View) {
            width = ((View) getParent()).getWidth();
        }

        float fontSize = 0;
        if (textSizes.size() > 0) {
            fontSize = (float) textSizes.get(0);
            fontSize *= displayRatio;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        Paint textPaint = new Paint();
        // Read back so that, with no configured sizes, the view's own text size is the one
        // measured and reapplied.
        fontSize = super.getTextSize();
        Logger.verbose(TAG, "fontSize(getTextSize):" + fontSize + "px");
        textPaint.setTextSize(fontSize);

        float textWidth = textPaint.measureText(getText().toString());
        Logger.verbose(TAG, "textWidth(pre) :" + textWidth);

        // step down through the configured sizes until the text fits
        if (textSizes.size() > 0) {
            // Each pass moves fontSize to the first size after index 0 whose scaled value is below
            // it, then remeasures. It ends once the text fits the layout width minus one pixel, or
            // fontSize is no larger than the scaled last size. With ratio 1, sizes [20, 16, 12]
            // and text too wide at each, 20 becomes 16, then 12, then it stops since 12 >= 12.
            while ((layoutRight - layoutLeft - 1) < textWidth) {
                int paddingAreaWidth = textSizes.size();
                float textSize = textSizes.get(paddingAreaWidth - 1) * displayRatio;
                if (textSize >= fontSize) {
                    break;
                }
                for (int i = 1; i < textSizes.size(); i++) {
                    float textSize2 = textSizes.get(i);
                    if (fontSize > textSize2 * displayRatio) {
                        fontSize = textSize2 * displayRatio;
                        break;
                    }
                }
                textPaint.setTextSize(fontSize);
                textWidth = textPaint.measureText(getText().toString());
                Logger.verbose(TAG, "textWidth=" + textWidth + ", textSize=" + fontSize);
            }
        }

        Logger.verbose(TAG, "textWidth(post):" + textWidth + ",fontSize:" + fontSize + "[" + getText().toString() + "]");

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // Places the text's center on the parent's center, measured from this view's left edge,
        // less 2 px; e.g. width 1080, text 300 and left 100 give 540 - 150 - 100 - 2 = 288.
        int fixWidth = width / 2 - (int) (textWidth / 2) - layoutLeft;
        fixWidth -= 2;
        //check over right
        int rPadding = layoutRight - ((width / 2) + (int) (textWidth / 2));
        if (rPadding < 0) {
            fixWidth += rPadding;
            Logger.verbose(TAG, "Right Padding Minus " + rPadding);
        }

        Logger.verbose(TAG, "width=" + width + ",(R-L)=" + (layoutRight - layoutLeft) + ",mLeft=" + layoutLeft + ",mTop=" + layoutTop + ",mRight=" + layoutRight + ",mBottom=" + layoutBottom);
        if (fixWidth < 0) {
            fixWidth = 0;
        }
        Logger.verbose(TAG, "Padding: left=" + fixWidth + ",Top=" + getPaddingTop() + ",Right=" + getPaddingRight() + ",Bottom=" + getPaddingBottom());
        super.setPadding(fixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    private boolean canResize() {
        return resizer != null && AuthManager.getInstance() != null;
    }
}
