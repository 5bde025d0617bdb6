/*
 * Tracks whether a drag's y position lies within the view's height trimmed by two dp offsets, and
 * tells JS only when that answer changes. The check happens in dispatchDragEvent, before children
 * get the event, and the event is then passed on unchanged. onDragEvent keeps the view subscribed
 * for the whole drag.
 */
package dragdrop;

import android.content.Context;
import android.view.DragEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * A region that tells JS whether a drag going on over it is inside its zone: its bounds less
 * topOffset at the top and bottomOffset at the bottom (in dp). It sees the drag before its
 * children do, so draggable children inside it do not hide the drag from it.
 */
public class DropZoneView extends ReactViewGroup {
    private float topOffset;
    private float bottomOffset;
    private boolean inside;

    public DropZoneView(Context context) {
        super(context);
    }

    public void setTopOffset(float top) {
        topOffset = top;
    }

    public void setBottomOffset(float bottom) {
        bottomOffset = bottom;
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DROP:
                float y = event.getY();
                // The offsets are in dp and are converted to px, while y is in this view's
                // coordinates. For example, with height 600 px, density 2, topOffset 20 dp and
                // bottomOffset 30 dp, inside means 40 <= y <= 540.
                updateStatus(y >= PixelUtil.toPixelFromDIP(topOffset)
                        && y <= getHeight() - PixelUtil.toPixelFromDIP(bottomOffset));
                break;
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DRAG_ENDED:
                // When the drag leaves the view or ends, the status becomes outside and is
                // reported at most once.
                updateStatus(false);
                break;
            default:
                break;
        }
        // The parent dispatch always runs, whatever the status, so children still receive the
        // drag.
        return super.dispatchDragEvent(event);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Interested in every drag, so that its locations reach this view; it takes no drop itself.
        return event.getAction() != DragEvent.ACTION_DROP;
    }

    private void updateStatus(boolean nowInside) {
        // Repeated locations with the same answer send nothing, so JS gets one event per boundary
        // crossing.
        if (nowInside == inside) {
            return;
        }
        inside = nowInside;
        WritableMap status = Arguments.createMap();
        status.putBoolean("isInDropZone", nowInside);
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), "onDropZoneStatusChanged", status);
    }
}
