/*
 * Clears the activity's fadeOutPending flag when the fade-out animation ends; animation start and
 * repeat are ignored.
 */
package com.alvilia.psxandroid.activity;

import android.view.animation.Animation;

/** The sub web view screen's frame has faded out: no fade is pending any more. */
class FadeOutListener implements Animation.AnimationListener {
    private final SubWebviewActivity activity;

    FadeOutListener(SubWebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Cleared only at the end, so the flag stays true for the whole fade.
        activity.fadeOutPending = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
