package app.touch;

import android.view.MotionEvent;

/**
 * Contract for a handler that receives MotionEvents and holds a replaceable TouchTarget.
 */
public interface TouchController {
    TouchTarget getTarget();

    void setTarget(TouchTarget target);

    void reset();

    void finish();

    boolean onTouchEvent(MotionEvent event);
}
