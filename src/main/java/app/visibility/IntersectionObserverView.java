/*
 * A React view that reports to JavaScript, through onIntersectionChange events, how much of itself
 * is on screen. Every attached instance joins a static set, and a single shared Handler loop calls
 * checkVisibility on each instance every 100 ms. The loop starts with the first attach and stops
 * when the set empties. checkVisibility skips views that are disabled, already done in once-only
 * mode, or throttled. It computes a status from the clipped visible rect and the sorted
 * thresholds, and sends an event only when the intersecting flag or the threshold index changes.
 * With trackVisibility on, overlapping instances on a higher occlusionLayer count as covering this
 * view.
 */
package app.visibility;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class IntersectionObserverView extends ReactViewGroup {

  /** Views which are being tracked for their visibility. */
  private static Set<IntersectionObserverView> visibleViews = new LinkedHashSet<IntersectionObserverView>();

  /** Handle on the runnable which updates the views. */
  private static Handler handler = null;

  /**
   * Reschedules itself after each pass, so it keeps running until onDetachedFromWindow removes it.
   */
  private static Runnable updateRunnable = new Runnable() {
    @Override
    public void run() {
      for (IntersectionObserverView view : visibleViews) {
        view.checkVisibility();
      }
      handler.postDelayed(this, 100);
    }
  };

  @Override
  protected void onAttachedToWindow() {

    if (!visibleViews.contains(this)) {
      visibleViews.add(this);
    } 

    // Only an attach with no loop running creates the Handler, bound to the calling thread's
    // looper, so one loop serves all instances.
    if (handler == null) {
      handler = new Handler();  
      handler.postDelayed(updateRunnable, 100);
    }

    super.onAttachedToWindow();
  }

  @Override
  protected void onDetachedFromWindow() {

    if (visibleViews.contains(this)) {
      visibleViews.remove(this);
    }

    // Removing the callback and nulling the handler once the last view leaves lets the next attach
    // start a new loop.
    if (visibleViews.size() == 0 && handler != null) {
      handler.removeCallbacks(updateRunnable);  
      handler = null;
    }

    super.onDetachedFromWindow();
  }

  /**
   * Constructor.
   *
   * @param context Reference to the parent application context.
   */
  public IntersectionObserverView(Context context) {
    super(context);
  }

  // 是否跟踪元素的可见Visible性。
  private boolean trackVisibility;

  // 是否停止检测元素的可见性。
  private boolean disabled;

  // dom可见要求是否仅发生一次。
  private boolean onlyOnce;

  private int delay;

  private int occlusionLayer;

  /**
   * Sorted ascending by setThreshold; getIntersectionStatus scans it from the highest value down.
   */
  private ArrayList<Double> thresholds;
      
  private int root;

  /**
   * Last status sent, or the initial empty one; checkVisibility compares each new result against
   * it.
   */
  private IntersectionStatus status = new IntersectionStatus();

  /**
   * elapsedRealtime in ms of the last event, compared with delay to enforce a minimum gap between
   * events.
   */
  private long lastNotifyTime = 0;

  /**
   * Set once an event with a threshold index other than -1 is sent; with onlyOnce this stops
   * further checks.
   */
  private boolean hasNotified = false;

  private IntersectionStatus getIntersectionStatus() {
    IntersectionStatus status = new IntersectionStatus();
    // We call isInWindowVisible to make sure the View is currently visible in order for its
    // ancestors to compute a visible rect.
    if (!isInWindowVisible()) {
      return status;
    }

    Rect globalVisibleRect = new Rect();
    // Zero-width or zero-height views return false here, so the area division below never divides
    // by zero.
    if (!computeLocalVisibleRect(globalVisibleRect)) {
      return status;
    }

    // Example: a 100x100 view with a 100x50 visible rect gives 5000 / 10000 = 0.5.
    double visibleRectArea = globalVisibleRect.height() * globalVisibleRect.width();
    double viewArea = this.getHeight() * this.getWidth();

    double ratio = Math.min(visibleRectArea / viewArea, 1.0f);
    status.intersectionRatio = ratio;
    status.visibilityRatio = ratio;

    if (trackVisibility) {
      status.isVisible = true;

      double occlusionArea = 0;
      Rect anotherGlobalVisibleRect = new Rect();
      // Each other instance on a higher occlusionLayer whose rect overlaps is trimmed to that
      // overlap by intersect. Each overlap area is added to occlusionArea separately.
      for (IntersectionObserverView view : visibleViews) {
        if (view == this
            || !view.isInWindowVisible()
            || !view.getGlobalVisibleRect(anotherGlobalVisibleRect)
            || view.occlusionLayer <= this.occlusionLayer
            || !Rect.intersects(globalVisibleRect, anotherGlobalVisibleRect)
            || !anotherGlobalVisibleRect.intersect(globalVisibleRect)) {
          continue;
        }
        // isVisible stays true only when no occluding instance was found.
        status.isVisible = false;
        occlusionArea += anotherGlobalVisibleRect.height() * anotherGlobalVisibleRect.width();
      }

      ratio = Math.min((visibleRectArea - occlusionArea) / viewArea, 1.0f);
      status.visibilityRatio = ratio;
    }

    // Example: thresholds [0, 0.5, 1] and ratio 0.7 fail at index 2 and stop at index 1. A ratio
    // below every threshold ends at -1.
    int i = thresholds.size() - 1;
    for (; i >= 0; --i) {
      if (ratio >= thresholds.get(i)) {
        break;
      }
    }
    // A ratio of 0 forces -1 even when a threshold of 0 would match, so a view with nothing on
    // screen never counts as intersecting.
    if (ratio == 0) {
      i = -1;
    }
    status.isIntersecting = i > -1;
    status.thresholdIndex = i;

    return status;
  }

  /**
   * Maps outRect from the child's coordinates into its ancestors' coordinates, clipping it on the way.
   */
  public static boolean computeVisibleRect(View child, Rect outRect, boolean isOffsetWindow, ViewParent parent) {
    // A non-ViewGroup parent, such as the window root, defers to the platform's
    // getChildVisibleRect.
    if (!(parent instanceof ViewGroup)) {
      return parent.getChildVisibleRect(child, outRect, null);
    }

    RectF localRect = new RectF();
    localRect.set(outRect);

    // Applies the child's transform, then shifts the rect into parent coordinates, subtracting the
    // parent's scroll.
    Matrix m = child.getMatrix();
    m.mapRect(localRect);

    localRect.offset(child.getLeft() - ((View) parent).getScrollX(), child.getTop() - ((View) parent).getScrollY());

    boolean r = true;
    int width = ((View) parent).getRight() - ((View) parent).getLeft();
    int height = ((View) parent).getBottom() - ((View) parent).getTop();

    {
      String overflow = "N/A";
      if(parent instanceof ReactViewGroup) {
        overflow = ((ReactViewGroup) parent).getOverflow();
      }
      ViewParent parentsParent = parent.getParent();
      // Clips to the parent's bounds only when overflow is hidden, when there is no grandparent,
      // or when the grandparent clips its children; otherwise the rect may extend past the parent.
      if (!((overflow != null && overflow.equals("hidden")))
          && parentsParent != null
          && !(parentsParent instanceof ViewGroup
            && ((ViewGroup) parentsParent).getClipChildren())) {
      } else {
        r = localRect.intersect(0, 0, width, height);
      }
    }

    {
      // Once a clip leaves r false, the later clips are skipped unless isOffsetWindow is true.
      if (isOffsetWindow || r) {
        if (((ViewGroup) parent).getClipToPadding()) {
          r = localRect.intersect(
            ((ViewGroup) parent).getPaddingLeft(),
            ((ViewGroup) parent).getPaddingTop(),
            width - ((ViewGroup) parent).getPaddingRight(),
            height - ((ViewGroup) parent).getPaddingBottom());
        }
      }
    }

    {
      Rect parentClipRect = ((ViewGroup) parent).getClipBounds();
      if ((isOffsetWindow || r) && parentClipRect != null) {
        r = localRect.intersect(parentClipRect.left, parentClipRect.top, parentClipRect.right, parentClipRect.bottom);
      }
    }

    // round outward to integer bounds
    outRect.set((int) Math.floor(localRect.left), (int) Math.floor(localRect.top), (int) Math.ceil(localRect.right),
      (int) Math.ceil(localRect.bottom));

    // Recurses up the tree. When the grandparent is not a ViewGroup, the last step runs with
    // isOffsetWindow false.
    if ((isOffsetWindow || r) && parent.getParent() != null) {
      if (parent.getParent() instanceof ViewGroup) {
        r = computeVisibleRect((View) parent, outRect, isOffsetWindow, parent.getParent());
      } else {
        r = computeVisibleRect((View) parent, outRect, false, parent.getParent());
      }
    }

    return r;
  }

  /**
   * Checks only this view's own visibility flag, not its ancestors' flags.
   */
  private boolean isInWindowVisible() {
    return this.isAttachedToWindow() && this.getVisibility() == VISIBLE && this.getParent() != null;
  }

  private void checkVisibility() {

    if (disabled) return;

    if (onlyOnce && hasNotified) return;

    long currentTimeMillis = SystemClock.elapsedRealtime();
    // Example: with delay 500 and the last event at 1000, checks before 1500 return early.
    if (currentTimeMillis - lastNotifyTime < delay) {
      return;
    }
    IntersectionStatus newStatus = getIntersectionStatus();
    // Ratio changes that stay within the same threshold band send nothing.
    if (!(newStatus.isIntersecting == status.isIntersecting
        && newStatus.thresholdIndex == status.thresholdIndex)) {
    } else {
      return;
    }
    status = newStatus;
    sendEvent(status);
    lastNotifyTime = currentTimeMillis;
  }

  @ViewDebug.ExportedProperty(category = "drawing")
  public int getOcclusionLayer() {
    return this.occlusionLayer;
  }

  /**
   * Starts from the view's own bounds in local coordinates; with no parent it returns true without
   * clipping.
   */
  public boolean computeLocalVisibleRect(Rect r) {
    int width = this.getRight() - this.getLeft();
    int height = this.getBottom() - this.getTop();
    if (width > 0 && height > 0) {
      r.set(0, 0, width, height);
      ViewParent parent = this.getParent();
      return parent == null || computeVisibleRect(this, r, false, parent);
    } else {
      return false;
    }
  }

  public void sendEvent(IntersectionStatus status) {

    // An event that is not intersecting does not use up onlyOnce.
    if (status.thresholdIndex != -1) {
      hasNotified = true;
    }

    WritableMap eventDataMap = Arguments.createMap();
    WritableMap intersectionRecordMap = Arguments.createMap();
    intersectionRecordMap.putBoolean("isIntersecting", status.isIntersecting);
    intersectionRecordMap.putDouble("intersectionRatio", status.intersectionRatio);
    // Reports wall-clock time, while throttling uses elapsedRealtime.
    intersectionRecordMap.putDouble("time", System.currentTimeMillis());
    intersectionRecordMap.putInt("target", this.getId());
    intersectionRecordMap.putBoolean("isVisible", status.isVisible);
    intersectionRecordMap.putDouble("visibilityRatio", status.visibilityRatio);

    eventDataMap.putMap("entry", intersectionRecordMap);
    eventDataMap.putInt("target", this.getId());

    // Casts the view's context to ReactContext to reach the JS event emitter.
    ReactContext reactContext = (ReactContext) this.getContext();
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
      this.getId(),
      "onIntersectionChange",
      eventDataMap);
  }

  /**
   * 监听属性 "delay"。
   */
  public void setDelay(int delay) {
    this.delay = delay;
  }

  /**
   * 监听属性 "disabled"。
   */
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * 监听属性 "occlusionLayer"。
   */
  public void setOcclusionLayer(int occlusionLayer) {
    this.occlusionLayer = occlusionLayer;
  }

  /**
   * 监听属性 "onlyOnce"。
   */
  public void setOnlyOnce(boolean onlyOnce) {
    this.onlyOnce = onlyOnce;
  }

  /**
   * 监听属性 "root"。
   */
  public void setRoot(int root) {
    this.root = root;
  }

  /**
   * 监听属性 "threshold"。
   *
   * @param data 回调阈值。
   */
  public void setThreshold(ReadableArray data) {
    // Replaces the whole list and sorts it, so the reported thresholdIndex is a position in
    // ascending order, not in the order given.
    thresholds = new ArrayList<Double>();
    for (int index = 0; index < data.size(); ++index) {
      thresholds.add(data.getDouble(index));
    }
    Collections.sort(thresholds);
  }

  /**
   * 监听属性 "trackVisibility"。
   */
  public void setTrackVisibility(boolean trackVisibility) {
    this.trackVisibility = trackVisibility;
  }

  /**
   * The defaults describe a view with nothing on screen: not intersecting, ratio 0 and index -1.
   */
  public class IntersectionStatus {
    public boolean isIntersecting = false;
    public double intersectionRatio = 0.0f;
    public boolean isVisible = false;
    public double visibilityRatio = 0.0f;
    public int thresholdIndex = -1;
    public int layerIndex = 0;
    public double prevRatio = 0.0f;
  }
}
