/*
 * Receives each new keyboard height that the observer dispatches.
 */
package app.device;

public interface KeyboardHeightListener {
    void onKeyboardHeightChange(int height);
}
