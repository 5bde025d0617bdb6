/*
 * Wraps one camera-and-OCR child view as a React Native view group. Subclasses create that child
 * and return it from getInternalOcrCameraView, and this class forwards host resume, pause and
 * destroy and the two text props to it. Measuring passes the parent's specs straight to the child,
 * and layout makes the child fill the whole group from its local origin. A hierarchy listener
 * keeps the child at index 0 so other children draw over it, and sendJsEvent pushes results to
 * JavaScript through the device event emitter.
 */
package com.draratro.sie.react.ocr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.views.view.ReactViewGroup;
import com.draratro.sie.react.ocr.internal.views.InternalBaseOcrCameraView;
import com.draratro.sie.react.util.LogUtils;

public abstract class BaseOcrCameraView extends ReactViewGroup implements LifecycleEventListener {

    /**
     * Returns null until the subclass constructor has assigned its field, which is why measuring
     * and layout check for null before using it.
     */
    protected abstract InternalBaseOcrCameraView getInternalOcrCameraView();

    public BaseOcrCameraView(Context context) {
        super(context);
        // Installed here, before any subclass adds its camera view, so that first add already goes
        // through the listener.
        setOnHierarchyChangeListener(mOnHierarchyChangeListener);
    }

    @Override
    public void onHostResume() {
        getInternalOcrCameraView().onHostResume();
    }

    @Override
    public void onHostPause() {
        getInternalOcrCameraView().onHostPause();
    }

    @Override
    public void onHostDestroy() {
        getInternalOcrCameraView().onHostDestroy();
        cleanupCallbacksAndDestroy();
    }

    // Javascript interface

    public void setInformationText1(String text) {
        getInternalOcrCameraView().setInformationText1(text);
    }

    public void setInformationText2(String text) {
        getInternalOcrCameraView().setInformationText2(text);
    }

    // ReactViewGroup overrides/cleanup

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildViews(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the bounds are unchanged the child keeps the frame it was given last time.
        if (changed) {
            layoutChildViews(l, t, r, b);
        }
    }

    void cleanupCallbacksAndDestroy() {
    }

    // Common

    protected void sendJsEvent(String eventName, WritableMap params) {
        LogUtils.trace(null, "eventName=%s", eventName);

        // The device event emitter is global, so every JavaScript subscriber to eventName receives
        // the event, not only the component that owns this view.
        getReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    // Private methods

    private ReactContext getReactContext() {
        // Subclass constructors take a ReactContext and hand it to the superclass, so the cast
        // holds for them.
        return (ReactContext)getContext();
    }

    private void measureChildViews(int widthMeasureSpec, int heightMeasureSpec) {
        if (getInternalOcrCameraView() != null) {
            measureChild(getInternalOcrCameraView(), widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void layoutChildViews() {
        layoutChildViews(getLeft(), getTop(), getRight(), getBottom());
    }

    private void layoutChildViews(int l, int t, int r, int b) {
        if (getInternalOcrCameraView() == null) {
            return;
        }

        LogUtils.trace(null, "rect=(%d, %d, %d, %d)", l, t, r, b);

        // Child coordinates are relative to this group, so the frame starts at 0,0 and spans only
        // width and height; bounds (10, 20, 410, 820) give the child (0, 0, 400, 800).
        getInternalOcrCameraView().layout(0, 0, r - l, b - t);

        // Invalidate after laying out the camera view ourselves
        postInvalidate(l, t, r, b);
    }

    private final OnHierarchyChangeListener mOnHierarchyChangeListener = new OnHierarchyChangeListener() {
        @Override
        public void onChildViewAdded(View parent, View child) {
            // Keep the camera view at the bottom of the z-order when other children are added
            if (child != getInternalOcrCameraView()) {
                LogUtils.trace(null, "fix z-order");
                // Removing and re-adding fires this listener again for the camera view itself,
                // which the check above skips, so this does not recurse.
                removeView(getInternalOcrCameraView());
                addView(getInternalOcrCameraView(), 0);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            /* nothing to do currently */
        }
    };
}
