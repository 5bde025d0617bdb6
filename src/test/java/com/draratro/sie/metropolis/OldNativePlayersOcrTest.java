/*
 * Exercises the old app's YouTube and Dailymotion player screens, the camera OCR views reached
 * through JsSide and ViewHost, and the native code-scanning screens with their result codes.
 * views() builds a TopActivity host, runs a list of JSON steps and keeps only the CameraOcr event
 * lines that come out. scan() grants the camera permission, sets multi-window mode before the
 * activity is created, builds the screen and calls Start.camera on it; result() reduces the
 * screen's reply to "resultCode extra". HostCamera's static fields link the tests to the camera:
 * last is the most recent camera, and code is the text its frames are read as.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.alvilia.psxandroid.activity.DailyMotionPlayerActivity;
import com.alvilia.psxandroid.activity.OcrActivity;
import com.alvilia.psxandroid.activity.OcrDialogActivity;
import com.alvilia.psxandroid.activity.OcrHintsActivity;
import com.alvilia.psxandroid.activity.SigninCodeActivity;
import com.alvilia.psxandroid.activity.SigninCodeHintsActivity;
import com.alvilia.psxandroid.activity.VoucherCodeActivity;
import com.alvilia.psxandroid.activity.TopActivity;
import com.alvilia.psxandroid.activity.YoutubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The old native app's YouTube and Dailymotion players, and the React Native camera OCR views. */
@RunWith(RobolectricTestRunner.class)
public class OldNativePlayersOcrTest {

    /**
     * Builds the player for video "abc123", adding the "key" extra only when one is given, then
     * runs the main looper so any dialog the screen posts is already showing.
     */
    private static YoutubePlayerActivity youtube(String extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class).putExtra("videoId", "abc123");
        if (extras != null) {
            intent.putExtra("key", extras);
        }
        YoutubePlayerActivity activity = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Without the YouTube app the player library's dialog offers it; its button asks the store for result 1. */
    @Test
    public void youtubeWithoutTheAppOffersIt() {
        YoutubePlayerActivity activity = youtube("key-1");
        // No YouTube app is installed by default, so the latest dialog is the player library's
        // offer to get it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store intent is checked on the activity's shadow because it was started for a
        // result.
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.google.android.youtube", store.getDataString());
    }

    /** The Dailymotion player loads the video's embed page with its parameters; Back closes it. */
    @Test
    public void dailymotionLoadsTheVideoAndBackCloses() {
        // The embed url below joins the "videoId" extra with fixed query parameters.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyMotionPlayerActivity.class).putExtra("videoId", "x7abc");
        DailyMotionPlayerActivity activity = Robolectric.buildActivity(DailyMotionPlayerActivity.class, intent).setup().get();
        WebView view = activity.findViewById(com.alvilia.psxandroid.R.id.dmWebVideoView);
        assertEquals("https://www.dailymotion.com/embed/video/x7abc?api=location&autoplay=1&html=1&related=false&fullscreen=true",
                shadowOf(view).getLastLoadedUrl());
        // Back finishes the screen directly; there is no history in the WebView to go back
        // through.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Steps are written with single quotes for readability and turned into JSON by swapping in
     * double quotes; js.out is cleared after the start-up idle, so only output caused by the steps
     * remains, filtered to EVENT lines naming CameraOcr.
     */
    private static List<String> views(String steps) throws Exception {
        TopActivity activity = Robolectric.buildActivity(TopActivity.class).setup().get();
        JsSide js = new JsSide(RuntimeEnvironment.getApplication(), activity);
        ViewHost host = new ViewHost(js, activity);
        js.idle();
        js.out.clear();
        host.run(steps.replace('\'', '"'));
        return js.out.stream().filter(l -> l.startsWith("EVENT") && l.contains("CameraOcr")).collect(Collectors.toList());
    }

    /** Issues 13, 21: the voucher code camera view previews and reads each frame: a page with no code reads as none, a
     *  word as no code's form, and a card with a code held up is read. */
    @Test
    public void ocrCameraViewReadsACode() throws Exception {
        // Grants the camera, creates the view under tag 2 over a 1080 x 1920 frame, then feeds
        // three frames: one with no code, one reading HELLO and one reading the voucher code,
        // giving one event each, in order.
        List<String> events = views("[{'grant':'CAMERA'},{'view':'RCTVoucherCodeOcrCameraView','tag':2,'layout':[0,0,1080,1920],"
                + "'props':{'informationText1':'Hold the code'}},{'frames':1},{'frames':1,'code':'HELLO'},{'frames':1,'code':'QX7R-4KPM-2HWD'}]");
        // Event maps print their numbers as doubles, so the error codes appear with ".0".
        assertEquals("[EVENT [VoucherCode.CameraOcrError, {errorMessage=OCR error. (ERROR_FOUND_BOUNDS), errorCode=12294.0}], "
                + "EVENT [VoucherCode.CameraOcrError, {errorMessage=OCR error. (ERROR_RESULT_FORMAT), errorCode=12299.0}], "
                + "EVENT [VoucherCode.CameraOcrRecognized, {result=QX7R-4KPM-2HWD}]]", events.toString());
    }

    /** Error paths: an OCR view without the camera permission reports the camera's I/O error; the YouTube
     *  player without a key shows the screen's own error, whose OK closes it; the Dailymotion player closes without a video. */
    @Test
    public void errorPaths() throws Exception {
        // No camera grant step is given, so the view's single event is the camera error with a
        // null message.
        assertEquals("[EVENT [SignInCode.CameraOcrError, {errorMessage=null, errorCode=8193.0}]]",
                views("[{'view':'RCTSignInCodeOcrCameraView','tag':2,'layout':[0,0,1080,1920]},{'frames':1}]").toString());

        // Installing an enabled package under the YouTube app's name stops the player library from
        // offering the app, so the screen's own missing-key error appears instead.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.google.android.youtube";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        YoutubePlayerActivity activity = youtube(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof com.ralverio.companionutil.CompanionUtilErrorDialog && dialog.isShowing());
        // Buttons are collected depth first, and the dialog's first button is the OK that closes
        // the screen.
        List<Button> buttons = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), buttons);
        buttons.get(0).performClick();
        assertTrue(activity.isFinishing());

        // Without a "videoId" extra the Dailymotion screen finishes during setup.
        assertTrue(Robolectric.buildActivity(DailyMotionPlayerActivity.class).setup().get().isFinishing());
    }

    /**
     * Adds every Button under the view in depth-first order; a Button is not searched further, and
     * other non-group views are skipped.
     */
    private static void collect(android.view.View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Grants the camera before the screen is created; multi-window mode is set on the shadow
     * before setup, so the screen already sees it while it is being created.
     */
    private static <T extends android.app.Activity> T scan(Class<T> type, boolean multiWindow) throws Exception {
        TestMainApplication.grant(RuntimeEnvironment.getApplication(), android.Manifest.permission.CAMERA);
        ActivityController<T> controller = Robolectric.buildActivity(type);
        shadowOf(controller.get()).setInMultiWindowMode(multiWindow);
        T activity = controller.setup().get();
        // Start.camera is called after setup with a callback that ignores each line it receives.
        Start.camera(activity, 1, line -> { });
        return activity;
    }

    private static String result(android.app.Activity activity) {
        return result(activity, "code");
    }

    /** The oldest voucher screen (OcrActivity) returns its code under "voucher_code". */
    private static String result(android.app.Activity activity, String extra) {
        Intent data = shadowOf(activity).getResultIntent();
        return shadowOf(activity).getResultCode() + " " + (data == null ? null : data.getStringExtra(extra));
    }

    /** The voucher code screen previews the camera and reads each frame; a blank page holds no code, Back cancels. */
    @Test
    public void voucherScreenScansAndCancels() throws Exception {
        VoucherCodeActivity activity = scan(VoucherCodeActivity.class, false);
        // HostCamera.last is the camera the screen opened; it must be previewing while the screen
        // stays open.
        assertTrue(HostCamera.last != null && shadowOf(HostCamera.last).isPreviewing() && !activity.isFinishing());
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // The Back key cancels with an empty code, so the result reads "0 ".
        assertEquals("0 ", result(activity));
    }

    /** The oldest voucher code screen previews the camera and reads each frame; a blank page holds no code,
     *  Cancel returns RESULT_CANCELED with an empty voucher_code. */
    @Test
    public void ocrScreenScansAndCancels() throws Exception {
        OcrActivity activity = scan(OcrActivity.class, false);
        assertTrue(shadowOf(HostCamera.last).isPreviewing() && !activity.isFinishing());
        activity.onClickButtonCancel(null);
        assertEquals("0 ", result(activity, "voucher_code"));
    }

    /** The oldest voucher code screen's dialog form on a tablet: the preview shows through a hole (black until the preview runs) in a picture
     *  of the screen below, a plain blue one without a screenshot; the keyboard returns RESULT_OK with no code. */
    @Test
    @Config(qualifiers = "large")
    public void ocrDialogScreenCutsThePreviewIntoThePictureBelow() throws Exception {
        OcrDialogActivity activity = scan(OcrDialogActivity.class, false);
        android.graphics.Bitmap picture = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                activity.findViewById(com.alvilia.psxandroid.R.id.ocr_fake_dialog_view)).getDrawable()).getBitmap();
        // The corner pixel comes from the plain picture shown without a screenshot, and the centre
        // pixel is the black of the preview's hole.
        assertEquals(android.graphics.Color.rgb(0, 100, 182), picture.getPixel(0, 0));
        assertEquals(android.graphics.Color.BLACK, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        assertTrue(!activity.isFinishing());
        activity.onClickButtonKeyboard(null);
        assertEquals("-1 ", result(activity, "voucher_code"));
    }

    /** Reading a code, and the rule of the codes: a code held up to the camera is read and returned, the voucher code as read, the
     *  sign-in code without hyphens. */
    @Test
    public void codesReadAreReturned() throws Exception {
        // HostCamera.code is static, so every scan in this test reads the same code.
        HostCamera.code = "QX7R-4KPM-2HWD";
        assertEquals("-1 QX7R-4KPM-2HWD", result(scan(VoucherCodeActivity.class, false)));
        // The sign-in screen drops the hyphens, so QX7R-4KPM-2HWD comes back as QX7R4KPM2HWD.
        assertEquals("-1 QX7R4KPM2HWD", result(scan(SigninCodeActivity.class, false)));
        assertEquals("-1 QX7R-4KPM-2HWD", result(scan(OcrActivity.class, false), "voucher_code"));
    }

    /** Result codes: the keyboard gives RESULT_OK with no code, a split screen 3, a camera that cannot open 2; Hints opens the hints for 100,
     *  and the oldest screen starts again when they return. */
    @Test
    public void resultCodes() throws Exception {
        SigninCodeActivity signin = scan(SigninCodeActivity.class, false);
        signin.onClickButtonHints(null);
        assertStartedForResult(signin, SigninCodeHintsActivity.class, 100);
        signin.onClickButtonKeyboard(null);
        assertEquals("-1 ", result(signin));
        // A screen started in multi-window mode returns result code 3 with an empty code.
        assertEquals("3 ", result(scan(VoucherCodeActivity.class, true)));
        // With the camera permission denied, these screens are built directly, because scan()
        // would grant it again, and each returns result code 2.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        SigninCodeActivity noCamera = Robolectric.buildActivity(SigninCodeActivity.class).setup().get();
        Start.camera(noCamera, 1, line -> { });
        assertEquals("2 ", result(noCamera));
        OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class).setup().get();
        Start.camera(ocr, 1, line -> { });
        assertEquals("2 ", result(ocr, "voucher_code"));

        OcrActivity hints = scan(OcrActivity.class, false);
        hints.onClickButtonHints(null);
        // Returning from the hints with result 0 makes the oldest screen start itself again and
        // finish the current instance.
        shadowOf(hints).receiveResult(assertStartedForResult(hints, OcrHintsActivity.class, 100), 0, null);
        assertEquals(OcrActivity.class.getName(), shadowOf(hints).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hints.isFinishing());
    }

    /**
     * Pops the next activity started for a result, checks its class and request code, and returns
     * its intent so it can be answered with receiveResult.
     */
    private static Intent assertStartedForResult(android.app.Activity activity, Class<?> screen, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }
}
