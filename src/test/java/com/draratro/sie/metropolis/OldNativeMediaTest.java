/*
 * Builds the old app's crop, hint and video screens under Robolectric and checks what each
 * returns, sizes or does when it finishes. The crop test feeds a generated PNG through a content
 * URI registered on the shadow content resolver, then reads the result intent back from the
 * activity's shadow. The hint screens run in a large-screen configuration so that their dialog
 * width can be compared with AuthManager's scale and density. The video test calls the listeners
 * registered on the shadow VideoView to show that an error is remembered until the clip ends.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.alvilia.psxandroid.activity.OcrHintsActivity;
import com.alvilia.psxandroid.activity.ScaleImageActivity;
import com.alvilia.psxandroid.activity.SigninCodeHintsActivity;
import com.alvilia.psxandroid.activity.VideoPlayerActivity;
import com.alvilia.psxandroid.activity.tablet.VoucherCodeHintsActivity;
import com.ralverio.companionutil.AuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The old native app's image and media screens through their own classes. */
@RunWith(RobolectricTestRunner.class)
public class OldNativeMediaTest {

    /** The crop screen shows the content URI's image and returns the frame as PNG bytes with the type. */
    @Test
    public void cropScreenReturnsPngBytes() {
        // A 600 x 400 PNG is encoded once; the supplier below returns a fresh stream over those
        // bytes on each read.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registering the supplier lets the screen open the content URI through the content
        // resolver as a real device would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScaleImageActivity.class)
                .putExtra("Uri", uri).putExtra("type", 3);
        ScaleImageActivity activity = Robolectric.buildActivity(ScaleImageActivity.class, intent).setup().get();
        // Lets the screen's delayed loading and layout run before Save is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.onClickBtnSave(null);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        byte[] bytes = shadow.getResultIntent().getByteArrayExtra("ByteImage");
        // A PNG begins with byte 0x89 followed by "PNG", so bytes 1 to 3 confirm that the returned
        // frame was encoded as PNG.
        assertTrue(bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G');
        assertEquals(3, shadow.getResultIntent().getIntExtra("type", 0));
        assertTrue(activity.isFinishing());

        // Without a "Uri" extra there is nothing to crop, and the screen finishes during setup.
        ScaleImageActivity noUri = Robolectric.buildActivity(ScaleImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScaleImageActivity.class)).setup().get();
        assertTrue(noUri.isFinishing());
    }

    /** The hint screens: Cancel or leaving the screen closes them; on a tablet a dialog of 550 scaled units. */
    @Test
    @Config(qualifiers = "large")
    public void hintScreensCloseOnCancelAndPause() {
        SigninCodeHintsActivity signin = Robolectric.buildActivity(SigninCodeHintsActivity.class).setup().get();
        signin.onButtonCancelClick(null);
        assertTrue(signin.isFinishing());

        ActivityController<VoucherCodeHintsActivity> tablet = Robolectric.buildActivity(VoucherCodeHintsActivity.class).setup();
        AuthManager auth = AuthManager.getInstance();
        // The width is expected to be scale × 550 × density truncated to an int; for example, a
        // scale of 1.0 and a density of 2.0 give 1100.
        assertEquals((int) (auth.getScale() * 550 * auth.getDensity()), tablet.get().getWindow().getAttributes().width);
        // Only pausing the controller closes this screen; no button is pressed.
        tablet.pause();
        assertTrue(tablet.get().isFinishing());
        OcrHintsActivity ocr = Robolectric.buildActivity(OcrHintsActivity.class).setup().get();
        assertEquals((int) (auth.getScale() * 550 * auth.getDensity()), ocr.getWindow().getAttributes().width);
        ocr.onButtonCancelClick(null);
        assertTrue(ocr.isFinishing());
    }

    /** The video player plays extra "url"; a normal end leaves it open, an end after an error closes it. */
    @Test
    public void videoPlayerClosesAfterAnError() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", "http://localhost/clip.mp4");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView view = activity.findViewById(com.alvilia.psxandroid.R.id.video_view);
        assertEquals("http://localhost/clip.mp4", shadowOf(view).getVideoURIString());
        // The listeners are called by hand with a null player; a completion without an earlier
        // error leaves the screen open.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertFalse(activity.isFinishing());
        // The error is recorded but does not close the screen by itself; the following completion
        // is what finishes it.
        shadowOf(view).getOnErrorListener().onError(null, 1, 0);
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
