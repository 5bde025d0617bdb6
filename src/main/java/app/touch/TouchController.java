/*
 * Handles touch MotionEvents for a Fresco DraweeHierarchy target and declares reset and finish
 * operations.
 */
package app.touch;

import android.view.MotionEvent;

import com.facebook.drawee.interfaces.DraweeHierarchy;

public interface TouchController {
    DraweeHierarchy getTarget();

    void setTarget(DraweeHierarchy target);

    void reset();

    void finish();

    boolean onTouchEvent(MotionEvent event);
}
