/*
 * Builds snapshots of screen geometry in dp from the display's real metrics, the activity's decor
 * view frame, its root window insets and any display cutout, and passes changed snapshots to one
 * listener. initialize must run first: it reads navigation bar sizes, stores the activity provider
 * and window manager, and builds the first snapshot. Before that, windowManager is null, so
 * rotation reads "UNKNOWN" and metrics stay unread. observeView hooks a view's layout changes so
 * that each layout pass rebuilds a snapshot and compares it with the last one. defer and
 * flushPending bracket a period in which new snapshots are held back instead of delivered.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;

/**
 * Tracks screen layout, inset, and rotation changes, and forwards snapshots to the
 * supplied {@link ScreenChangeListener}.
 */
public class ScreenLayoutTracker {
    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static ScreenLayoutTracker instance = null;
    private ScreenLayout layout;
    private ScreenChangeListener listener;
    private boolean deferring;
    /**
     * Holds the newest snapshot built while deferring; flushPending promotes it to layout.
     */
    private ScreenLayout pendingLayout;
    private boolean smallScreen;
    private WindowManager windowManager;
    private int landscapeNavBarHeight;
    private int navBarHeight;
    /**
     * Latch that lets hasBottomInset be set once per observeView call, from the first snapshot
     * built with a non-null activity.
     */
    private boolean insetsMeasured;
    private boolean hasBottomInset;
    private ActivityProvider activityProvider;
    private float density;
    private final KeyboardHeightObserver layoutObserver = new KeyboardHeightObserver();

    /**
     * Looks up system dimen resources by name. An id of 0 means the resource is absent, so the
     * height keeps its earlier value, which starts at 0. Screens whose smallest width is under 600
     * dp count as small.
     */
    private void collectMetrics(Resources res) {
        smallScreen = res.getConfiguration().smallestScreenWidthDp < 600;
        int resId = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        if (resId > 0) {
            landscapeNavBarHeight = res.getDimensionPixelSize(resId);
        }
        resId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resId > 0) {
            navBarHeight = res.getDimensionPixelSize(resId);
        }
    }

    /**
     * Only the left and top insets offset the area, and only the top inset and nav bar shorten it.
     * Example: screen 400x800, top 24, nav bar 48 gives x 0, y 24, width 400, height 800 - 48 - 24
     * = 728.
     */
    private Bounds computeSafeArea(Bounds screen, EdgeInsets insets, Bounds navigationBar) {
        Bounds area = new Bounds();
        area.x = insets.left;
        area.y = insets.top;
        area.width = screen.width;
        area.height = screen.height - navigationBar.height - area.y;
        return area;
    }

    /**
     * Height stays 0 unless the first measured snapshot had a bottom inset, and also in landscape
     * on a small screen. Otherwise the pixel height is converted to dp, e.g. 126 px at density
     * 2.625 rounds to 48 dp.
     */
    private Bounds computeNavigationBarInset(DisplayMetrics metrics) {
        Bounds bar = new Bounds();
        boolean landscape = isLandscapeDisplay();
        if (hasBottomInset) {
            if (!landscape || !smallScreen) {
                bar.height = Math.round((landscape ? landscapeNavBarHeight : navBarHeight)
                        / metrics.density);
            }
        }
        return bar;
    }

    /**
     * Order matters: insets are computed before screenSize, which subtracts them, and the portrait
     * multi-window step changes screenSize and insets before safeArea is derived from them.
     */
    private ScreenLayout buildLayout(Activity activity, Context context) {
        ScreenLayout snapshot = new ScreenLayout();
        DisplayMetrics metrics = new DisplayMetrics();
        readRealMetrics(metrics);
        snapshot.landscape = isLandscape(activity, context);
        snapshot.rotation = getRotationName();
        DisplayCutout cutout = getDisplayCutout(activity);
        snapshot.hasDisplayCutout = cutout != null;
        snapshot.insets = computeInsets(cutout, metrics, activity);
        snapshot.screenSize = computeScreenSize(metrics, snapshot.insets);
        snapshot.frame = createEmptyBox();
        snapshot.navigationBar = computeNavigationBarInset(metrics);
        // The first nonzero density read is kept for all later snapshots.
        if (density == 0f) {
            density = metrics.density;
        }
        snapshot.density = density;
        boolean multiWindow = activity != null && activity.isInMultiWindowMode();
        EdgeInsets insets = snapshot.insets;
        // With a top inset under 100 dp the bottom edge is treated as the one touching a bar.
        // Example: top 24 removes the bottom inset and nav bar height. A top of 120 is subtracted
        // from the height instead, and the top inset is cleared.
        boolean insetsUnsafe = insets.top < 100;
        // In portrait split-screen only one edge of the window touches a system bar
        if (multiWindow && !snapshot.landscape) {
            if (insetsUnsafe) {
                snapshot.screenSize.height -= insets.bottom;
                insets.bottom = 0;
                snapshot.navigationBar.height = 0;
            } else {
                snapshot.screenSize.height -= insets.top;
                insets.top = 0;
            }
        }
        snapshot.safeArea = computeSafeArea(snapshot.screenSize, insets, snapshot.navigationBar);
        return snapshot;
    }

    private Bounds createEmptyBox() {
        return new Bounds();
    }

    /**
     * Width excludes the side insets but height keeps the full display height. Example: 1080 px at
     * density 2.625 is 411 dp after rounding, minus left and right insets.
     */
    private Bounds computeScreenSize(DisplayMetrics metrics, EdgeInsets insets) {
        Bounds size = new Bounds();
        size.width = Math.round(metrics.widthPixels / metrics.density) - insets.left - insets.right;
        size.height = Math.round(metrics.heightPixels / metrics.density);
        return size;
    }

    private DisplayCutout getDisplayCutout(Activity activity) {
        // Display cutouts exist only from API 28, so older devices and a missing activity both
        // report none.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        }
        return null;
    }

    public static ScreenLayoutTracker getInstance() {
        if (instance == null) {
            instance = new ScreenLayoutTracker();
        }
        return instance;
    }

    private void readRealMetrics(DisplayMetrics metrics) {
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        }
    }

    private String getRotationName() {
        if (windowManager == null) {
            return "UNKNOWN";
        }
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case android.view.Surface.ROTATION_90:
                return "LANDSCAPE-LEFT";
            case android.view.Surface.ROTATION_180:
                return "PORTRAIT-UPSIDEDOWN";
            case android.view.Surface.ROTATION_270:
                return "LANDSCAPE-RIGHT";
            case android.view.Surface.ROTATION_0:
                return "PORTRAIT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Pixel insets come from the visible frame's distance to the display edges, with the top inset
     * taken from the stable top inset. Cutout safe insets widen only left and right. All four are
     * then rounded to dp. Example: heightPixels 2340 and frame bottom 2214 give 126 px, which is
     * 48 dp at density 2.625.
     */
    private EdgeInsets computeInsets(DisplayCutout cutout, DisplayMetrics metrics, Activity activity) {
        EdgeInsets insets = new EdgeInsets();
        if (activity != null) {
            Rect rect = new Rect();
            View decor = activity.getWindow().getDecorView();
            decor.getWindowVisibleDisplayFrame(rect);
            // -10000 marks a frame that has not been laid out yet
            if (rect.top != -10000) {
                insets.top = decor.getRootWindowInsets().getStableInsetTop();
                insets.bottom = metrics.heightPixels - rect.bottom;
                insets.left = rect.left;
                insets.right = metrics.widthPixels - rect.right;
            }
            if (cutout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                insets.left += cutout.getSafeInsetLeft();
                insets.right += cutout.getSafeInsetRight();
            }
            insets.top = Math.round(insets.top / metrics.density);
            insets.bottom = Math.round(insets.bottom / metrics.density);
            insets.left = Math.round(insets.left / metrics.density);
            insets.right = Math.round(insets.right / metrics.density);
        }
        if (!insetsMeasured && activity != null) {
            insetsMeasured = true;
            hasBottomInset = insets.bottom > 0;
        }
        return insets;
    }

    private boolean sameSize(Bounds a, Bounds b) {
        return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
    }

    private boolean sameInsets(EdgeInsets a, EdgeInsets b) {
        return a.top == b.top && a.left == b.left && a.bottom == b.bottom && a.right == b.right;
    }

    /**
     * density, hasDisplayCutout and frame are not compared, so a change in only those fields is
     * never reported.
     */
    private boolean sameLayout(ScreenLayout a, ScreenLayout b) {
        return a.landscape == b.landscape
                && a.rotation.equals(b.rotation)
                && sameSize(a.screenSize, b.screenSize)
                && sameSize(a.safeArea, b.safeArea)
                && sameSize(a.navigationBar, b.navigationBar)
                && sameInsets(a.insets, b.insets);
    }

    /**
     * In multi-window mode the display rotation decides, not the configuration orientation. An
     * undefined orientation also falls back to rotation.
     */
    private boolean isLandscape(Activity activity, Context context) {
        if (activity != null && activity.isInMultiWindowMode()) {
            return isLandscapeDisplay();
        }
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation != Configuration.ORIENTATION_UNDEFINED
                ? orientation == Configuration.ORIENTATION_LANDSCAPE
                : isLandscapeDisplay();
    }

    private boolean isLandscapeDisplay() {
        if (windowManager == null) {
            return false;
        }
        int r = windowManager.getDefaultDisplay().getRotation();
        return r == android.view.Surface.ROTATION_90 || r == android.view.Surface.ROTATION_270;
    }

    /**
     * While deferring, the snapshot goes to pendingLayout and nothing is delivered. layout is
     * replaced only when a listener is set, so without one, comparisons keep running against the
     * older snapshot.
     */
    private void updateLayout(Context context) {
        Activity activity = activityProvider != null ? activityProvider.onReturnActivity() : null;
        ScreenLayout snapshot = buildLayout(activity, context);
        boolean dirty = layout == null || !sameLayout(layout, snapshot);
        if (deferring) {
            pendingLayout = snapshot;
            dirty = false;
        }
        if (dirty && listener != null) {
            layout = snapshot;
            listener.onScreenChange(snapshot);
        }
    }

    public void observeView(View view, Context context) {
        // Resetting the latch makes the next snapshot re-measure whether a bottom inset exists.
        insetsMeasured = false;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Skips rebuilding until initialize has stored a provider.
                if (activityProvider != null) {
                    updateLayout(context);
                }
            }
        });
        layoutObserver.attachTo(view);
    }

    public ScreenLayout getLayout() {
        return layout;
    }

    /**
     * Seeds pendingLayout with the current layout, so a flush with no layout passes in between
     * delivers it unchanged. Nested calls keep the first seed.
     */
    public void defer() {
        if (!deferring) {
            deferring = true;
            pendingLayout = layout;
        }
    }

    /**
     * The listener is notified on every call, even when not deferring or when nothing changed.
     */
    public void flushPending() {
        if (deferring) {
            deferring = false;
            if (!sameLayout(layout, pendingLayout)) {
                layout = pendingLayout;
            }
        }
        listener.onScreenChange(layout);
    }

    public void setListener(ScreenChangeListener listener) {
        this.listener = listener;
    }

    public void addObserver(KeyboardHeightListener listener) {
        layoutObserver.setListener(listener);
    }

    /**
     * The window manager must be stored before buildLayout, since metrics, rotation and
     * orientation fallbacks all read from it.
     */
    public void initialize(ActivityProvider activityProvider, Context context) {
        collectMetrics(context.getResources());
        this.activityProvider = activityProvider;
        Activity activity = activityProvider.onReturnActivity();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layout = buildLayout(activity, context);
    }
}
