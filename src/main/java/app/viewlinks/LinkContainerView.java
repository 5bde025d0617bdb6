/*
 * Base React view that can move all of its children into another container, replacing whatever
 * that container held.
 */
package app.viewlinks;

import android.view.View;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;

public class LinkContainerView extends ReactViewGroup {

    public LinkContainerView(ThemedReactContext reactContext) {
        super(reactContext);
    }

    public void moveChildrenTo(LinkContainerView linkContainerView) {
        linkContainerView.removeAllViews();
        // Taking index 0 until getChildAt returns null empties this view; each child is removed
        // before it is added, because an Android view can have only one parent.
        for (View child = this.getChildAt(0); child != null; child = this.getChildAt(0)) {
            this.removeView(child);
            linkContainerView.addView(child);
        }
    }
}
