// Stand-in for the YouTube Android Player API (see YouTubePlayer): the base of an activity that
// holds a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Unlike the player API's base activity, this one passes no lifecycle calls to its player views.
 */
public class YouTubeBaseActivity extends Activity {
}
