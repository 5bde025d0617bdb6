/*
 * A React view group that acts as both a drag source and a drop target. setDraggable turns
 * long-click on; a long press sets longPressed, and a finger lift after it with no drag started
 * reports onLongPressRelease. While its own drag runs, the dragging flag makes the source receive
 * all drag events but refuse its own drop. Other instances accept drops whose clip matches one of
 * their content types. Every report goes to JS as a direct event on this view's id.
 */
package dragdrop;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.view.DragEvent;
import android.view.MotionEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * A view that can be dragged (it carries contentJSON under its contentTypes) and that takes drops
 * of those types. It reports to JS the direct events DrabeVoViewManager exports.
 */
public class DragView extends ReactViewGroup {
    /**
     * The view accepts plain text until JS supplies types. An empty array makes it accept no drop
     * and start drags that declare no type.
     */
    private String[] contentTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
    private String contentJSON = "";
    private boolean draggable;
    private boolean dropDisabled;
    private boolean dragging;
    private boolean longPressed;

    public DragView(Context context) {
        super(context);
        // The lambda returns the draggable flag, so a long click is consumed only on draggable
        // views, and longPressed records the same value.
        setOnLongClickListener(view -> longPressed = draggable);
    }

    public void setContentTypes(ReadableArray array) {
        contentTypes = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            contentTypes[i] = array.getString(i);
        }
    }

    public void setContentJSON(String json) {
        contentJSON = json;
    }

    public void setDraggable(boolean isDraggable) {
        draggable = isDraggable;
        setLongClickable(isDraggable);
    }

    public void setDropDisabled(boolean isDropDisabled) {
        dropDisabled = isDropDisabled;
    }

    /** Starts a system drag of contentJSON; a view that is not draggable does nothing. */
    public void startDrag() {
        if (!draggable) {
            return;
        }
        // Clearing longPressed keeps the ACTION_UP of this gesture from also sending
        // onLongPressRelease.
        longPressed = false;
        cancelDragReady();
        ClipData clip = new ClipData(new ClipDescription("contentJSON", contentTypes), new ClipData.Item(contentJSON));
        // startDragAndDrop returns false when the system refuses the drag; dragging then stays
        // false, and the end of the drag reports nothing.
        dragging = startDragAndDrop(clip, new DragShadowBuilder(this), null, 0);
    }

    /** Lifts the view: it is shown half transparent until the drag starts or is cancelled. */
    public void showDragReady() {
        if (draggable) {
            setAlpha(0.5f);
        }
    }

    public void cancelDragReady() {
        setAlpha(1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && longPressed) {
            longPressed = false;
            send("onLongPressRelease", Arguments.createMap());
        }
        return handled;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true is what makes the system send this view the later events of the
                // drag. The source always stays subscribed, and other views only when they accept
                // the clip.
                return dragging || (!dropDisabled && accepts(event.getClipDescription()));
            case DragEvent.ACTION_DRAG_ENTERED:
                send("onDragEnteredBounds", Arguments.createMap());
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                send("onDragExitedBounds", Arguments.createMap());
                return true;
            case DragEvent.ACTION_DROP:
                // The source never takes its own drop, so dropping back on it counts as a failed
                // drop.
                if (dragging || dropDisabled || !accepts(event.getClipDescription())) {
                    return false;
                }
                WritableMap drop = Arguments.createMap();
                // Only the first clip item is read, and valueOf turns missing text into the string
                // "null".
                drop.putString("contentJSON", String.valueOf(event.getClipData().getItemAt(0).getText()));
                send("onDropReceived", drop);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Only the source reports a failure, and only when no target returned true for the
                // drop.
                if (dragging && !event.getResult()) {
                    send("onDropFailed", Arguments.createMap());
                }
                // Every subscribed view resets this at drag end, so the next drag starts clean.
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private boolean accepts(ClipDescription description) {
        for (String type : contentTypes) {
            // A null description matches no type.
            if (description != null && description.hasMimeType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event name must be one the view manager exports, or JS never receives it.
     */
    private void send(String eventName, WritableMap data) {
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, data);
    }
}
