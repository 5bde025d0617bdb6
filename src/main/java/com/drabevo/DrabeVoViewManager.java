/*
 * Exposes DragView to React Native as a view named DrabeVoView. The bridge creates one DragView
 * per JS element and pushes the four props straight into its setters. It turns the string commands
 * startDrag, showDragReady and cancelDragReady into the integer ids that receiveCommand handles,
 * and registers five direct events the view can emit back to JS. Base view props and commands come
 * from ReactViewManager.
 */
package com.drabevo;

import dragdrop.DragView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

import com.facebook.react.common.MapBuilder;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * This view manager is responsible for displaying the draggable views.
 */
public class DrabeVoViewManager extends ReactViewManager {

    public static final String REACT_CLASS = "DrabeVoView";

    /**
     * These ids must match the values in getCommandsMap: JS sends a command name, the bridge maps
     * it to one of these ids, and receiveCommand switches on that id.
     */
    public static final int COMMAND_START_DRAG = 10;
    public static final int COMMAND_SHOW_DRAG_READY = 11;
    public static final int COMMAND_CANCEL_DRAG_READY = 12;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "startDrag", COMMAND_START_DRAG,
                "showDragReady", COMMAND_SHOW_DRAG_READY,
                "cancelDragReady", COMMAND_CANCEL_DRAG_READY
        );
    }

    @Override
    public DragView createViewInstance(ThemedReactContext context) {
        return new DragView(context);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each event is registered under the same name as its JS handler prop, so an event
        // dispatched as onDropReceived reaches the element's onDropReceived callback.
        return MapBuilder.<String, Object>builder()
                .put("onDragEnteredBounds", MapBuilder.of("registrationName", "onDragEnteredBounds"))
                .put("onDragExitedBounds", MapBuilder.of("registrationName", "onDragExitedBounds"))
                .put("onDropReceived", MapBuilder.of("registrationName", "onDropReceived"))
                .put("onDropFailed", MapBuilder.of("registrationName", "onDropFailed"))
                .put("onLongPressRelease", MapBuilder.of("registrationName", "onLongPressRelease"))
                .build();
    }

    @ReactProp(name = "contentTypes")
    public void setContentType(DragView view, ReadableArray array) {
        view.setContentTypes(array);
    }

    @ReactProp(name = "contentJSON")
    public void setContentJSON(DragView view, String json) {
        view.setContentJSON(json);
    }

    /**
     * When JS removes this prop, the bridge calls the setter with the ReactProp default, false.
     */
    @ReactProp(name = "draggable")
    public void setDraggable(DragView view, boolean isDraggable) {
        view.setDraggable(isDraggable);
    }

    @ReactProp(name = "dropDisabled")
    public void setDropDisabled(DragView view, boolean isDropDisabled) {
        view.setDropDisabled(isDropDisabled);
    }

    @Override
    public void receiveCommand(
            ReactViewGroup root,
            int commandId,
            ReadableArray args
    ) {
        // The cast holds because createViewInstance builds only DragView instances.
        DragView dragView = (DragView) root;

        switch (commandId) {
            case COMMAND_START_DRAG:
                dragView.startDrag();
                break;
            case COMMAND_SHOW_DRAG_READY:
                dragView.showDragReady();
                break;
            case COMMAND_CANCEL_DRAG_READY:
                dragView.cancelDragReady();
                break;
        }

        // This runs after the switch for every id, so base ReactViewManager commands still work
        // and an id outside 10 to 12 is passed on to the base class untouched.
        super.receiveCommand(root, commandId, args);
    }

}
