/*
 * Tracks the on-screen keyboard height of a root view in density-independent units and tells a
 * listener when the height settles at a new value. An animation callback follows the keyboard as
 * it slides, records its height, and moves the shared state between opening, open, closing and
 * closed. An insets listener acts only while the state is open: it reports a changed nonzero
 * height after a 100 ms debounce on the main thread. The state starts null, so nothing is
 * dispatched until a keyboard animation has ended with the keyboard showing.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.react.uimanager.PixelUtil;

import java.util.List;

public class KeyboardHeightObserver {
    private KeyboardHeightListener listener;
    private KeyboardState state;
    private int keyboardHeight;
    /**
     * The debounced dispatch waiting on the handler. When a newer height arrives, the old one is
     * cancelled and this is replaced.
     */
    private Runnable pendingRunnable;
    private final int animationDelayMillis = 100;;
    final private Handler handler;

    enum KeyboardState {
        UNKNOWN(0),
        OPENING(1),
        OPEN(2),
        CLOSING(3),
        CLOSED(4);

        private final int value;
        KeyboardState(int value) {
            this.value = value;
        }
    }

    public KeyboardHeightObserver() {
        // Bound to the main looper, so dispatches run on the UI thread whichever thread posted
        // them.
        handler = new Handler(Looper.getMainLooper());
    }

    private int measureKeyboardHeight(WindowInsetsCompat windowInsets) {
        // The IME inset reaches the screen bottom, so the system bar height is subtracted. For
        // example, an IME bottom of 900 px over a 126 px bar gives 774 px, which is 258 at density
        // 3. A hidden keyboard yields 0 after the clamp.
        int keyboardHeight = Math.max(0, windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom - windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
        return (int) PixelUtil.toDIPFromPixel(keyboardHeight);
    }

    private void dispatchKeyboardHeight(int keyboardHeight) {
        if (listener != null) {
            listener.onKeyboardHeightChange(keyboardHeight);
        }
    }

    private void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    public void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    /*
     Listen for keyboard changes and dispatch event when the height changes.
     This covers two types of events:
        - OnApplyWindowInsetsListener - Used when the UI is not animating insets.
        - KeyboardAnimationCallback - Used when the keyboard is animating in/out of the view.
     */
    public void attachTo(View reactRootView) {
        ViewCompat.setOnApplyWindowInsetsListener(reactRootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, final WindowInsetsCompat windowInsets) {
                if (state == KeyboardState.OPEN) {
                    final int keyboardHeight = measureKeyboardHeight(windowInsets);
                    // Zero is ignored so that a closing keyboard does not dispatch from here. An
                    // equal height is ignored because the stored value is already current.
                    if (keyboardHeight != 0 && keyboardHeight != KeyboardHeightObserver.this.keyboardHeight) {
                        if (pendingRunnable != null) {
                            handler.removeCallbacks(pendingRunnable);
                        }
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                dispatchKeyboardHeight(keyboardHeight);
                                setKeyboardHeight(keyboardHeight);
                            }
                        };
                        handler.postDelayed(pendingRunnable, animationDelayMillis);
                        // Consumed insets stop here for this pass. Insets with no change are
                        // passed through below.
                        return WindowInsetsCompat.CONSUMED;
                    } else {
                        return windowInsets;
                    }
                }
                return windowInsets;
            }
        });

        ViewCompat.setWindowInsetsAnimationCallback(reactRootView, new KeyboardAnimationCallback());
    }

    private class KeyboardAnimationCallback extends WindowInsetsAnimationCompat.Callback {
        /**
         * The last height measured during an animation. A value of 0 means the keyboard is hidden,
         * and this decides both the direction at the next start and the state at the end.
         */
        private int lastHeight = 0;

        public KeyboardAnimationCallback() {
            // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets child views receive the same animation
            // callbacks.
            super(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        }

        @Override
        public void onEnd(WindowInsetsAnimationCompat animation) {
            state = (lastHeight == 0) ? KeyboardState.CLOSED : KeyboardState.OPEN;
            setKeyboardHeight(lastHeight);
        }

        @Override
        public WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat animation, WindowInsetsAnimationCompat.BoundsCompat bounds) {
            // A zero last height before the animation means the keyboard is hidden and is now
            // opening. Otherwise it is closing.
            state = (lastHeight == 0) ? KeyboardState.OPENING : KeyboardState.CLOSING;
            setKeyboardHeight(lastHeight);
            return super.onStart(animation, bounds);
        }

        @Override
        public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations) {
            int keyboardHeight = measureKeyboardHeight(insets);
            lastHeight = keyboardHeight;
            // Updates the stored height on every frame without notifying the listener. Only the
            // insets listener dispatches.
            setKeyboardHeight(keyboardHeight);
            return insets;
        }
    };

}
