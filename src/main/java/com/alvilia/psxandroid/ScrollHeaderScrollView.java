/*
 * A scroll view whose scrolling is driven mostly by callers. goUp and goDown move it by a given
 * amount, goUp only while it is above offset, and setEnableScroll can turn touch scrolling off. It
 * also sizes an inner web view to its own new height. Across size changes it tries to keep the
 * scroll position: onSizeChanged saves the current position, and a delayed task after each scroll
 * change restores it. A touch scroll, goUp or goDown clears the saved value.
 */
package com.alvilia.psxandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alvilia.psxandroid.util.Logger;

public class ScrollHeaderScrollView extends ScrollView {

    private static final String LOG_TAG = ScrollHeaderScrollView.class.getSimpleName();
 /**
  * The scroll limit for goUp, set through setOffset. At 0, goUp never scrolls, because scrollY is
  * never below 0 here.
  */
 private int offset = 0;
    private boolean scrollEnabled = true;
    private View innerWebview;
    /**
     * -1 means nothing is saved. Otherwise it holds the scroll position to restore after a size
     * change.
     */
    private int savedScrollY = -1;

    public ScrollHeaderScrollView(Context context) {
        super(context);
    }

    public ScrollHeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollHeaderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepts, so child views receive touches first and this view handles only the
        // events they leave.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (scrollEnabled) {
            // A touch scroll drops the saved position, like goUp and goDown.
            savedScrollY = -1;
        }
        // When scrolling is disabled, the event is consumed without scrolling.
        return scrollEnabled ? super.onTouchEvent(e) : true;
    }

    public boolean canScrollVertically(int direction) {
        // When scrolling is disabled, this returns false, so callers see no room to scroll in
        // either direction.
        return scrollEnabled ? super.canScrollVertically(direction) : scrollEnabled;
    }


    public void goUp(float vec) {
        Logger.verbose(LOG_TAG, "goUp vec = " + vec + " getScroll = " + this.getScrollY());
        savedScrollY = -1;
        // Scrolls only while scrollY is below offset. vec is subtracted, so a negative vec scrolls
        // further down: with scrollY 50, offset 120 and vec -30, the new scrollY is 80.
        if(this.getScrollY() < offset) {
            setScrollY((int) (this.getScrollY() - vec));
            Logger.verbose("scroll", "goUp y = " + this.getY() + " scroll = " + (this.getScrollY() - vec));
        }
    }

    public void goDown(float vec) {
        Logger.verbose(LOG_TAG, "goDown vec = " + vec + " getScroll = " + this.getScrollY());
        savedScrollY = -1;
        // Scrolls only while the view is away from the top; a positive vec lowers scrollY.
        if(this.getScrollY() > 0) {
            setScrollY((int) (this.getScrollY() - vec));
            Logger.verbose("scroll", "goDown y = " + this.getY() + " scroll = " + (this.getScrollY() - vec));
        }
    }
    public void setOffset(int height){
        offset = height;
    }
    public void setEnableScroll(boolean enable){
        Logger.verbose(LOG_TAG, "enableScroll " + enable);
        scrollEnabled=enable;
    }
    public boolean getEnableScroll(){
        return scrollEnabled;
    }
    public void setInnerWebview(View webview) {
        this.innerWebview = webview;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy){
        super.onScrollChanged(x, y, oldx, oldy);
        Logger.debug(LOG_TAG, "### onScrollChanged (" + this.getScrollY() + ")###");
        if (innerWebview != null) {
            // Every scroll change posts a restore to run 200 ms later. While savedScrollY is set,
            // any scroll made between a size change and the next touch, goUp or goDown is undone.
            innerWebview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (savedScrollY >= 0) {
                        setScrollY(savedScrollY);
                    }
                }
            }, 200);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        Logger.debug(LOG_TAG, "### onSizeChanged(" + this.getScrollY() + ")" +
                "###w:" + w + " h:" + h + " oldw:" + oldw + " oldh:" + oldh);
        // Saved before the base class handles the new size, so the position from before the resize
        // is the one restored.
        savedScrollY = this.getScrollY();
        super.onSizeChanged(w, h, oldw, oldh);
        if (innerWebview != null) {
            // Posted so it runs after the current pass. The web view gets the full width and this
            // view's new height. Its layout params must be MarginLayoutParams, or the cast throws.
            innerWebview.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) innerWebview.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = h;
                    innerWebview.setLayoutParams(params);
                }
            });
        }
    }

}
