/*
 * Exposes DropZoneView to React Native as PsMobileRnDropZoneDetector. It forwards the topOffset
 * and bottomOffset props to the view and registers onDropZoneStatusChanged as the single direct
 * event the view sends back to JS.
 */
package com.drabevo;

import dragdrop.DropZoneView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

import com.facebook.react.common.MapBuilder;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class PsMobileRnDropZoneDetectorManager extends ReactViewManager {

    public static final String REACT_CLASS = "PsMobileRnDropZoneDetector";


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new DropZoneView(context);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put("onDropZoneStatusChanged", MapBuilder.of("registrationName", "onDropZoneStatusChanged"))
                .build();
    }

    /**
     * Removing either offset prop from JS calls its setter with the ReactProp float default, 0.
     */
    @ReactProp(name = "topOffset")
    public void setTop(DropZoneView view, float top) {
        view.setTopOffset(top);
    }

    @ReactProp(name = "bottomOffset")
    public void setBottom(DropZoneView view, float bottom) {
        view.setBottomOffset(bottom);
    }

}
