/*
 * ImageView that remembers the drawable resource named by its "src" attribute. The progress view
 * can then restore it with resetImage and track it through getInitialImageResourceId.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompanionUtilAdjustProgressImageView extends ImageView {
    private int initialImageResId = 0;

    public CompanionUtilAdjustProgressImageView(Context context) {
        super(context);
    }

    public CompanionUtilAdjustProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readSrcAttribute(attrs);
    }

    public CompanionUtilAdjustProgressImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readSrcAttribute(attrs);
    }

    private void readSrcAttribute(AttributeSet attrs) {
        // Attributes are matched by name alone, and the last "src" found wins. Without one, or
        // through the one-argument constructor, the id stays 0.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("src")) {
                initialImageResId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    public void resetImage() {
        this.setImageResource(initialImageResId);
    }

    public int getInitialImageResourceId() {
        return initialImageResId;
    }
}
