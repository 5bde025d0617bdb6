package com.draratro.sie.metropolis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvilia.psxandroid.activity.FacebookShareActivity;
import com.ralverio.companionutil.CompanionInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The old native app's in-app browsers, sub web views and share screen through their own classes. */
@RunWith(RobolectricTestRunner.class)
public class OldNativeBrowserTest {

    /** J25: without a signed-in Facebook session a post ends in the error dialog; Cancel closes the screen. */
    @Test
    public void facebookShareWithoutSessionShowsError() {
        CompanionInitializer.init(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Look https://store.x.gamevendor.example/item");
        FacebookShareActivity activity = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        activity.onButtonSendClick(null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("An error occurred."));
        assertTrue(activity.findViewById(com.alvilia.psxandroid.R.id.button_post).isEnabled());
        assertFalse(activity.isFinishing());
        activity.onButtonCancelClick(null);
        assertTrue(activity.isFinishing());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
