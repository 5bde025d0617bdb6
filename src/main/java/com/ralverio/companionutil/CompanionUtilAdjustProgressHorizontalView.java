/*
 * Progress view with the same four-slot animation as CompanionUtilAdjustProgressView, but it
 * inflates the horizontal layout instead. The base constructors call inflateLayout and then look
 * up the four image view ids, so that layout must define them as
 * CompanionUtilAdjustProgressImageView.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class CompanionUtilAdjustProgressHorizontalView extends CompanionUtilAdjustProgressView {

    public CompanionUtilAdjustProgressHorizontalView(Context context) {
        super(context);
    }

    public CompanionUtilAdjustProgressHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompanionUtilAdjustProgressHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View inflateLayout(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View layout = layoutInflater.inflate(getLayoutRes("companionutil_layout_progress_horizontal_view"), this);
        return layout;
    }
}
