/*
 * Sizes and places a LinearLayout from dimension attributes that are read once at construction and
 * rescaled through an AdjustHelper on each update. readAttributes fills the configured width,
 * height and side margins. onMeasure and onConfigurationChanged both call updateLayoutParams with
 * an orientation flag, and it writes size and margins into the view's existing MarginLayoutParams.
 * Both steps do nothing in the layout editor or when AuthManager has no instance.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose size and margins come from custom attributes. They are scaled by AdjustHelper
 * and chosen by orientation on every measure and configuration change.
 */
public class CompanionUtilSideMarginLinearLayout extends LinearLayout {
    /**
     * Raw layout_height from the attributes: a positive value is scaled, while zero or a negative
     * value is only cast, so -1 is written as -1 rather than scaled.
     */
    private float configuredHeight;
    private float configuredWidth;
    private float landscapeMarginLeft = 0;
    private float landscapeMarginRight = 0;
    // Top and bottom margins are never read from the attributes and stay 0.
    private float landscapeMarginTop = 0;
    private float landscapeMarginBottom = 0;
    private float portraitMarginLeft = 0;
    private float portraitMarginRight = 0;
    private float portraitMarginTop = 0;
    private float portraitMarginBottom = 0;

    /**
     * Field initializers run before the constructor body, so the helper already exists when
     * readAttributes is called.
     */
    private AdjustHelper scaler = new AdjustHelper(this);

    public CompanionUtilSideMarginLinearLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Orientation is inferred from the offered sizes, and only taller than wide counts as
        // portrait: 1080 wide by 1920 tall is portrait, while a square spec uses the landscape
        // margins.
        boolean isPortrait = MeasureSpec.getSize(heightMeasureSpec) > MeasureSpec.getSize(widthMeasureSpec);
        updateLayoutParams(isPortrait);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Here the configuration decides, and any orientation other than PORTRAIT, including
        // undefined, takes the landscape margins.
        updateLayoutParams(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    private void updateLayoutParams(final boolean isPortrait) {
        if (isInEditMode())
            return;
        if (!isReady()) {
            return;
        }
        // The scale is re-read on every update, so a changed scale takes effect on the next
        // measure.
        scaler.setScale(AuthManager.getInstance().getScale());
        // Assumes the parent supplied MarginLayoutParams; any other kind throws ClassCastException
        // here.
        MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();
        if (configuredHeight > 0.0f) {
            layoutParams.height = scaler.scale(configuredHeight);
        }
        else {
            layoutParams.height = (int)configuredHeight;
        }
        if (configuredWidth > 0.0f) {
            layoutParams.width = scaler.scale(configuredWidth);
        }
        else {
            layoutParams.width = (int)configuredWidth;
        }
        if (isPortrait) {
            layoutParams.leftMargin = scaler.scale(portraitMarginLeft);
            layoutParams.rightMargin = scaler.scale(portraitMarginRight);
            layoutParams.topMargin = scaler.scale(portraitMarginTop);
            layoutParams.bottomMargin = scaler.scale(portraitMarginBottom);
        } else {
            layoutParams.leftMargin = scaler.scale(landscapeMarginLeft);
            layoutParams.rightMargin = scaler.scale(landscapeMarginRight);
            layoutParams.topMargin = scaler.scale(landscapeMarginTop);
            layoutParams.bottomMargin = scaler.scale(landscapeMarginBottom);
        }
        // Setting the same object again makes the view request a new layout, so the changed size
        // and margins are applied.
        this.setLayoutParams(layoutParams);
    }

    private void readAttributes(final Context context, AttributeSet attrs) {
        if (isInEditMode())
            return;
        if (!isReady()) {
            return;
        }
        scaler.loadAttributes(attrs);

        configuredHeight = scaler.getDimension("layout_height", attrs);
        configuredWidth = scaler.getDimension("layout_width", attrs);

        landscapeMarginLeft = scaler.getDimension("landscape_marginLeft", attrs);
        landscapeMarginRight = scaler.getDimension("landscape_marginRight", attrs);
        portraitMarginLeft = scaler.getDimension("portrait_marginLeft", attrs);
        portraitMarginRight = scaler.getDimension("portrait_marginRight", attrs);
    }

    /**
     * Gates both reading and updating. If AuthManager has no instance during construction, the
     * configured sizes stay 0, and a later update then sets width and height to 0.
     */
    private boolean isReady() {
        return (scaler != null && AuthManager.getInstance() != null);
    }
}
