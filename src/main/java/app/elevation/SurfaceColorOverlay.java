/*
 * Tints a color toward a surface color by an amount that grows with elevation, then may composite
 * a faint accent on top. The context constructor reads theme attributes. overlayIfNeeded checks
 * the enabled flag and a color match before compositeOverlay does the blending.
 */
package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;

import app.color.ColorBlending;
import app.res.Attrs;
import app.theme.ThemeAttributes;

public class SurfaceColorOverlay {

    // Alpha applied to the accent overlay color.
    private static final int OVERLAY_SHIFT = (int) Math.round(5.1000000000000005);

    private final boolean enabled;
    private final int surfaceColor;
    private final int overlayColor;
    private final int surfaceAlpha;
    private final float displayDensity;

    public SurfaceColorOverlay(Context context) {
        // Arguments bind by position. The overlayColor attribute fills surfaceColor, the accent
        // attribute fills overlayColor, and the surfaceColor attribute fills surfaceAlpha.
        this(
                ThemeAttributes.resolveBoolean(context, Attrs.overlayEnabled, false),
                ColorBlending.resolveColor(context, Attrs.overlayColor, 0),
                ColorBlending.resolveColor(context, Attrs.overlayAccentColor, 0),
                ColorBlending.resolveColor(context, Attrs.surfaceColor, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public SurfaceColorOverlay(
            boolean enabled,
            @ColorInt int surfaceColor,
            @ColorInt int overlayColor,
            int surfaceAlpha,
            float displayDensity) {
        this.enabled = enabled;
        this.surfaceColor = surfaceColor;
        this.overlayColor = overlayColor;
        this.surfaceAlpha = surfaceAlpha;
        this.displayDensity = displayDensity;
    }

    /**
     * Only an opaque surfaceAlpha can match, because the tested color is forced to alpha 0xFF
     * first.
     */
    private boolean matchesSurfaceAlpha(@ColorInt int color) {
        // Compares the colors while ignoring the alpha of the given color.
        return ColorUtils.setAlphaComponent(color, 0xFF) == surfaceAlpha;
    }

    /**
     * Example: elevation 8 at density 2 gives log1p(4) ≈ 1.609, so (4.5 × 1.609 + 2) / 100 ≈
     * 0.092. A zero or negative elevation or density gives 0, and the result is capped at 1.
     */
    public float calculateOverlayFraction(float elevationDip) {
        if (displayDensity <= 0 || elevationDip <= 0) {
            return 0;
        }

        float overlayAlpha = (4.5f * (float) Math.log1p(elevationDip / displayDensity) + 2f) / 100f;

        return Math.min(overlayAlpha, 1);
    }

    @ColorInt
    public int compositeOverlay(@ColorInt int color, float elevationDip) {
        float overlayFraction = calculateOverlayFraction(elevationDip);
        int baseColor = ColorBlending.layer(ColorUtils.setAlphaComponent(color, 0xFF), surfaceColor, overlayFraction);
        int overlaidColor;
        // The negated comparison also sends a NaN fraction down this branch.
        if (!(overlayFraction > 0) || overlayColor == Color.TRANSPARENT) {
            overlaidColor = baseColor;
        } else {
            overlaidColor = ColorBlending.composite(baseColor, ColorUtils.setAlphaComponent(overlayColor, OVERLAY_SHIFT));
        }
        // The input was made opaque for blending, and its own alpha is put back here.
        return ColorUtils.setAlphaComponent(overlaidColor, Color.alpha(color));
    }

    @ColorInt
    public int overlayIfNeeded(@ColorInt int color, float elevationDip) {
        // Returns the color unchanged when the overlay is off or the color does not match.
        return enabled && matchesSurfaceAlpha(color) ? compositeOverlay(color, elevationDip) : color;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
