package com.ralverio.intersectionobserver;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewManager;

import d6.d_2;

import F6.a_2;

import app.visibility.IntersectionObserverView;

import java.util.HashMap;
import java.util.Map;

/**
 * View manager that exposes IntersectionObserverView to JS as "PSMIntersectionObserver".
 */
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

    /**
     * Registers onIntersectionChange as a bubbling event. The name under
     * phasedRegistrationNames.bubbled is the JS prop that receives it.
     */
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("onIntersectionChange",
            d_2.d("phasedRegistrationNames", d_2.d("bubbled", "onIntersectionChange")));
        return constants;
    }

    /**
     * Each setter passes its value to the view unchanged, with no validation or conversion here.
     */
    @a_2(name = "occlusionLayer")
    public void setOcclusionLayer(IntersectionObserverView view, int layerId) {
        view.setOcclusionLayer(layerId);
    }

    @a_2(name = "root")
    public void setRoot(IntersectionObserverView view, int rootId) {
        view.setRoot(rootId);
    }

    @a_2(name = "disabled")
    public void setDisabled(IntersectionObserverView view, boolean disabled) {
        view.setDisabled(disabled);
    }

    @a_2(name = "delay")
    public void setDelay(IntersectionObserverView view, int delay) {
        view.setDelay(delay);
    }

    /**
     * The threshold array is handed over as the raw ReadableArray, without being converted to Java
     * numbers here.
     */
    @a_2(name = "threshold")
    public void setThreshold(IntersectionObserverView view, ReadableArray threshold) {
        view.setThreshold(threshold);
    }

    @a_2(name = "onlyOnce")
    public void setOnlyOnce(IntersectionObserverView view, boolean onlyOnce) {
        view.setOnlyOnce(onlyOnce);
    }

    @a_2(name = "trackVisibility")
    public void setTrackVisibility(IntersectionObserverView view, boolean trackVisibility) {
        view.setTrackVisibility(trackVisibility);
    }
}
