/*
 * Gives the YouTube player screen a base whose subclasses call initScreen to apply
 * DeviceUtil.prepareWindow to the activity. Nothing here calls initScreen itself.
 */
package com.alvilia.psxandroid;

import com.google.android.youtube.player.YouTubeBaseActivity;

import com.alvilia.psxandroid.util.DeviceUtil;

/** Base of the YouTube player screen: a YouTube player activity with the old screens' window setup. */
public abstract class PsxYoutubeBaseActivity extends YouTubeBaseActivity {

    protected void initScreen() {
        DeviceUtil.prepareWindow(this);
    }
}
