/*
 * Wraps a Context in a theme overlay for a view being inflated. wrapWithTheme reads an overlay
 * style id from the view's attributes and default style. If there is none, or the context is
 * already a ContextThemeWrapper on that same style, it returns the context unchanged. Otherwise it
 * wraps the context in that style, then applies the view's own theme attribute on top with force
 * set, so that theme wins over the overlay.
 */
package themeoverlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import p8.b_2;

public class ThemeOverlayHelper {

    private static final int[] THEME_ATTRS = {
        android.R.attr.theme,
        b_2.g0,
    };
    private static final int[] OVERLAY_ATTRS = {
        b_2.F,
    };

    private static int readThemeId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeId = a.getResourceId(0, 0);
        int overlayId = a.getResourceId(1, 0);
        a.recycle();
        // The android:theme value at index 0 wins; the second attribute is used only when the
        // first is unset.
        return themeId != 0 ? themeId : overlayId;
    }

    private static int readStyleId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int id = readStyleId(context, attrs, defStyleAttr, defStyleRes);
        boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == id;
        if (id == 0 || alreadyWrapped) {
            return context;
        }
        Context wrapper = new ContextThemeWrapper(context, id);
        int themeId = readThemeId(context, attrs);
        if (themeId != 0) {
            wrapper.getTheme().applyStyle(themeId, true);
        }
        return wrapper;
    }
}
