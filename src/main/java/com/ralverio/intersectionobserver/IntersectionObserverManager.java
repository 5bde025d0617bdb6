/*
 * Registers the view type PSMIntersectionObserver for React Native. It creates an
 * IntersectionObserverView for each instance and passes each JavaScript prop straight to the
 * matching setter on that view. It also exports one bubbling event, onIntersectionChange, so the
 * view's events reach the handler prop of the same name.
 */
package com.ralverio.intersectionobserver;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewManager;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.annotations.ReactProp;

import app.visibility.IntersectionObserverView;

import java.util.HashMap;
import java.util.Map;

public class IntersectionObserverManager extends ReactViewManager {
    public static final String REACT_CLASS = "PSMIntersectionObserver";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public IntersectionObserverView createViewInstance(ThemedReactContext reactContext) {
        return new IntersectionObserverView(reactContext);
    }

    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // The name under "bubbled" is the JavaScript prop that receives the event; changing it
        // would disconnect existing handlers.
        Map<String, Object> constants = new HashMap<>();
        constants.put("onIntersectionChange",
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onIntersectionChange")));
        return constants;
    }

    /**
     * When a primitive prop is removed in JavaScript, ReactProp passes its default to these
     * setters: 0 for ints and false for booleans.
     */
    @ReactProp(name = "occlusionLayer")
    public void setOcclusionLayer(IntersectionObserverView view, int layerId) {
        view.setOcclusionLayer(layerId);
    }

    @ReactProp(name = "root")
    public void setRoot(IntersectionObserverView view, int rootId) {
        view.setRoot(rootId);
    }

    @ReactProp(name = "disabled")
    public void setDisabled(IntersectionObserverView view, boolean disabled) {
        view.setDisabled(disabled);
    }

    @ReactProp(name = "delay")
    public void setDelay(IntersectionObserverView view, int delay) {
        view.setDelay(delay);
    }

    @ReactProp(name = "threshold")
    public void setThreshold(IntersectionObserverView view, ReadableArray threshold) {
        view.setThreshold(threshold);
    }

    @ReactProp(name = "onlyOnce")
    public void setOnlyOnce(IntersectionObserverView view, boolean onlyOnce) {
        view.setOnlyOnce(onlyOnce);
    }

    @ReactProp(name = "trackVisibility")
    public void setTrackVisibility(IntersectionObserverView view, boolean trackVisibility) {
        view.setTrackVisibility(trackVisibility);
    }
}
