package com.drabevo;

import dragdrop.DropZoneView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

import maps.MapFactory;

import viewprops.ViewProp;

import java.util.Map;

/**
 * Manager for DropZoneView; only offsets and one status event are exposed to JS.
 */
public class PsMobileRnDropZoneDetectorManager extends ReactViewManager {

    public static final String REACT_CLASS = "PsMobileRnDropZoneDetector";


    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        // Declared as ReactViewGroup, but the instance is always a DropZoneView, which the offset
        // setters rely on.
        return new DropZoneView(context);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapFactory.<String, Object>builder()
                .put("onDropZoneStatusChanged", MapFactory.singleEntry("registrationName", "onDropZoneStatusChanged"))
                .build();
    }

    /**
     * Offsets are forwarded as received, with no unit conversion here.
     */
    @ViewProp(name = "topOffset")
    public void setTop(DropZoneView view, float top) {
        view.setTopOffset(top);
    }

    @ViewProp(name = "bottomOffset")
    public void setBottom(DropZoneView view, float bottom) {
        view.setBottomOffset(bottom);
    }

}
