/*
 * Maps a screen's simple name to its Activity class by reflection. On a tablet it first looks for
 * a class of the same name in the tablet subpackage, and otherwise it falls back to the phone
 * class. Every public getter except getLaunchActivityClass names a screen and goes through
 * resolve, which uses type for the fallback. getLaunchActivityClass reads the manifest's launcher
 * class and loads it through type directly, with no tablet lookup. A name with no class at all
 * ends in an IllegalStateException, never in a null result.
 */
package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.content.Context;

/**
 * Picks the screen class to start: the tablet variant (activity.tablet) on a tablet where there is
 * one, else the phone screen (activity).
 */
public final class ActivityResolver {

    /**
     * Phone screens are looked up as PACKAGE + name and tablet screens as PACKAGE + "tablet." +
     * name.
     */
    private static final String PACKAGE = "com.alvilia.psxandroid.activity.";

    private ActivityResolver() {
    }

    /** The app's launch screen (the manifest's launcher). */
    public static Class<? extends Activity> getLaunchActivityClass(Context context) {
        // The package must declare a launcher entry: without one the intent is null and this line
        // throws a NullPointerException.
        return type(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .getComponent().getClassName());
    }

    /** The older app's main screen, which also takes the Twitter sign-in's verifier (onNewIntent). */
    public static Class<? extends Activity> resolveMainActivity(Context context) {
        return resolve(context, "WebviewActivity");
    }

    /** The sub screens of ids 1, 2 and 3 (SelectActivity's launchSubView). */
    public static Class<? extends Activity> getFirstSubActivityClass(Context context) {
        return resolve(context, "SubWebviewActivity1");
    }

    public static Class<? extends Activity> getSecondSubActivityClass(Context context) {
        return resolve(context, "SubWebviewActivity2");
    }

    public static Class<? extends Activity> getThirdSubActivityClass(Context context) {
        return resolve(context, "SubWebviewActivity3");
    }

    /** The in-app browser, and its general mode that sends every link out. */
    public static Class<? extends Activity> getInAppActivityClass(Context context) {
        return resolve(context, "InAppWebviewActivity");
    }

    public static Class<? extends Activity> getGeneralInAppActivityClass(Context context) {
        return resolve(context, "InAppWebviewGeneralActivity");
    }

    /** The transition screen that opens the main, sub, in-app or second screen named by extra "webView". */
    public static Class<? extends Activity> resolveWebViewActivity(Context context) {
        return resolve(context, "BackWebviewActivity");
    }

    /** The image crop screen. */
    public static Class<? extends Activity> getImageEditActivityClass(Context context) {
        return resolve(context, "ScaleImageActivity");
    }

    public static Class<? extends Activity> getVoucherCodeActivityClass(Context context) {
        return resolve(context, "VoucherCodeActivity");
    }

    public static Class<? extends Activity> getSignInCodeActivityClass(Context context) {
        return resolve(context, "SigninCodeActivity");
    }

    /** The scan hints of the code screen asking: the sign-in code's, else the voucher code's. */
    public static Class<? extends Activity> getHintActivityClass(Context context) {
        // The choice goes by the asking context's own class: a context whose simple name starts
        // with "Signin", such as SigninCodeActivity, gets SigninCodeHintsActivity, and any other
        // context, an application context included, gets VoucherCodeHintsActivity.
        return resolve(context, context.getClass().getSimpleName().startsWith("Signin") ? "SigninCodeHintsActivity" : "VoucherCodeHintsActivity");
    }

    /** The image viewer the page opens a picture in. */
    public static Class<? extends Activity> getInAppViewActivityClass(Context context) {
        return resolve(context, "PhotoViewActivity");
    }

    /** The console PIN entry (the companion library's PIN screen). */
    public static Class<? extends Activity> getPinCodeActivityClass(Context context) {
        return resolve(context, "PinCodeActivity");
    }

    /** The console passcode entry. */
    public static Class<? extends Activity> getPasscodeActivityClass(Context context) {
        return resolve(context, "PassCodeActivity");
    }

    /** The console's comment viewer. */
    public static Class<? extends Activity> getCommentViewerActivityClass(Context context) {
        return resolve(context, "CommentViewerActivity");
    }

    /** The screen that shares a link to Facebook. */
    public static Class<? extends Activity> getResolvedActivity(Context context) {
        return resolve(context, "FacebookShareActivity");
    }

    private static Class<? extends Activity> resolve(Context context, String name) {
        // On a phone the tablet lookup is skipped, so a tablet class is never returned there.
        if (DeviceUtil.isTablet(context)) {
            try {
                // asSubclass throws a ClassCastException, which is not caught here, if the found
                // class is not an Activity.
                return Class.forName(PACKAGE + "tablet." + name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                // no tablet variant: the phone screen
            }
        }
        // Reached on phones and on tablets where no tablet variant exists.
        return type(PACKAGE + name);
    }

    private static Class<? extends Activity> type(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // The message keeps only the simple name, so a missing
            // "com.alvilia.psxandroid.activity.PinCodeActivity" reads "PinCodeActivity is not in
            // this build".
            throw new IllegalStateException(name.substring(name.lastIndexOf('.') + 1) + " is not in this build", e);
        }
    }
}
