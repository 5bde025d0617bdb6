/*
 * Gathers stateless helpers that the screens call directly. They build launch and store intents,
 * read package, version and signing data, set up web views and locale, and handle the clipboard,
 * cache folders and media scans. Other helpers decode, size and rotate images. Most take a Context
 * and go straight to a system service or the PackageManager, keeping nothing between calls.
 * Failures mostly become fallback values such as 0, "", false or null. getImageOptions,
 * rotateBitmap, streamToString and bundleToJson throw instead.
 */
package com.alvilia.psxandroid.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import com.alvilia.psxandroid.provider.ProviderHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Launch, intent and window helpers of the old screens. */
public final class AppUtils {

    private AppUtils() {
    }

    /** Starts the old app's launch screen afresh (it fetches the top JSON again). */
    public static android.graphics.drawable.Drawable getDrawable(Context context, int resId) {
        // Loads the resource through the context's own theme; an unknown id throws
        // Resources.NotFoundException.
        return context.getDrawable(resId);
    }

    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, ActivityResolver.getLaunchActivityClass(context));
        // NEW_TASK together with CLEAR_TASK finishes every activity in the task before the launch
        // screen starts, so the back stack holds only that screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** The app's entry as the home screen starts it. */
    public static Intent getAppEntryIntent(Context context) {
        // Null when the package declares no launcher entry.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The app already has a task to bring up. */
    public static boolean isAppReady(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only this app's own tasks, so any entry means there is a task to
        // return to.
        return !am.getAppTasks().isEmpty();
    }

    /** A user is signed in (the signed-in user row names one). */
    public static boolean isSignedIn(Context context) {
        // An empty online id counts as signed out; a null one would throw here.
        return !new ProviderHelper(context.getContentResolver()).getOnlineId().isEmpty();
    }

    /** The extras as one flat JSON object. */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // A null extra becomes JSONObject.NULL, while a value that wrap cannot convert,
                // such as a nested Bundle, yields null, and put then leaves that key out.
                json.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }
        return json;
    }

    /** The start comes from the SSO sign-in screen, which has transitions of its own. */
    public static boolean isSsoLaunch(Bundle bundle) {
        // getString gives null for a missing key, and calling equals on the constant then gives
        // false instead of throwing.
        return bundle != null && "SsoServiceWebViewActivity".equals(bundle.getString("from"));
    }

    /** On resume: a screen without a tablet variant follows the tablet settings on a tablet. */
    public static void updateWindowState(Activity activity) {
        if (DeviceUtil.isTablet(activity)) {
            DeviceUtil.applyTabletSettings(activity);
        }
    }

    /** A folder of that name in the app's cache (made if missing). */
    public static String getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // The result of mkdirs is not checked: the path comes back whether the folder was made,
        // already existed or could not be made.
        dir.mkdirs();
        return dir.getPath();
    }

    public static void clearCacheFiles(Context context) {
        // listFiles gives null when the folder cannot be listed, which leaves nothing to do; the
        // cache folder itself stays and only its contents go.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete removes only an empty folder; for a plain
        // file listFiles is null and the recursion stops.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void deleteDatabase(Context context, String path) {
        // SQLiteDatabase.deleteDatabase also removes the file's journal and WAL companion files,
        // not just the main file.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(path));
    }

    public static int getAppVersionCode(Context context) {
        try {
            // getLongVersionCode needs API 28; the int cast keeps only the low 32 bits, which hold
            // the versionCode, and an unknown package gives 0.
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Android's version, e.g. "14". */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Compares dotted versions number by number ("1.10" is after "1.9"; a missing part is 0): below, at or above 0. */
    public static int compareVersions(String first, String second) {
        // A null or empty version has no parts, so every part reads as 0: compareVersions(null,
        // "0.0") is 0 and compareVersions("", "1") is -1.
        String[] a = first == null || first.isEmpty() ? new String[0] : first.split("\\.");
        String[] b = second == null || second.isEmpty() ? new String[0] : second.split("\\.");
        // For "1.10" against "1.9", part 0 gives 1 and 1 and part 1 gives 10 and 9, so the result
        // is 1; for "2.0" against "2", the missing part reads as 0 and the result is 0.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            // A part that is not a whole int, like "3b" in "1.3b", counts as 0, so "1.3b" compares
            // equal to "1.0".
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The top page's url: as given if absolute, else against the top JSON's url. */
    public static String resolveTopUrl(String topUrl, String topJsonUrl) {
        try {
            // URI.resolve keeps an absolute topUrl as it is and resolves a relative one against
            // the JSON's url: "top.html" against a url ending in "/app/top.json" gives the same
            // url ending in "/app/top.html".
            return URI.create(topJsonUrl).resolve(topUrl).toString();
        } catch (IllegalArgumentException e) {
            // A malformed url makes URI.create or resolve throw IllegalArgumentException, and
            // topUrl then comes back unchanged; a null argument throws a NullPointerException,
            // which is not caught.
            return topUrl;
        }
    }

    /** The app's page in the app store. */
    public static Intent createStoreIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        setMarketIntentFlags(intent);
        return intent;
    }

    /** The store opens in a task of its own and leaves no history here. */
    public static void setMarketIntentFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    }

    /** The web view settings every old screen's page needs: scripts and DOM storage. */
    public static void prepareWebView(WebView webView, Activity activity) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    /** Pages come from the cache while it is fresh, else from the network. */
    /** As prepareWebView, the user agent ending with the parameter "key/value". */
    public static void setupWebViewWithParams(WebView webView, Activity activity, String key, String value) {
        prepareWebView(webView, activity);
        // The pair is appended to the current user agent after a space, so calling this twice on
        // one view appends it twice.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + key + "/" + value);
    }

    public static void applyAppCacheSettings(WebView webView) {
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /** The screen's language: the activity's resources and the page's text follow it. */
    public static void applyLocale(WebView webView, Activity activity, String language, String country) {
        if (language == null) {
            return;
        }
        // Working on a copy of the current configuration changes only the locale; a null country
        // becomes "", so the Locale carries the language alone.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(new Locale(language, country == null ? "" : country));
        // updateConfiguration changes this activity's resources in place, so strings loaded after
        // it come in the new language.
        activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static void scanMediaFile(Context context, String path) {
        // The scan runs asynchronously with no MIME type and no callback, so nothing here learns
        // when it ends.
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }

    /** The image is at least that wide and high. */
    public static boolean isValidImageSize(Uri uri, ContentResolver resolver, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; a stream that
        // fails to decode sets them to -1, which fails any minimum of 0 or more.
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return options.outWidth >= minWidth && options.outHeight >= minHeight;
    }

    /** The image scaled down to fit maxWidth x maxHeight, in the format ("png" or "jpeg"); null if it does not decode. */
    public static byte[] resizeImage(String format, byte[] data, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        // The scale is capped at 1 so small images are never enlarged: 2000x1000 into 500x500
        // takes min(1, min(0.25, 0.5)) = 0.25 and gives 500x250.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // Math.max keeps each side at least 1 pixel when an extreme aspect ratio would round it to
        // 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any format other than "png" in any letter case, null included, gives JPEG; quality 90
        // applies to JPEG, and PNG ignores it.
        scaled.compress("png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Facebook granted every one of the permissions. */
    public static boolean hasAllPermissions(List<String> permissions, Set<String> granted) {
        // A null granted set gives false; an empty permission list with a non-null set gives true.
        return granted != null && granted.containsAll(permissions);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff turns the signed byte into an int from 0 to 255, so the byte -1 prints as
            // "ff" and not as "ffffffff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The device runs code built for that ABI. */
    public static boolean isCpuAbiSupported(String abi) {
        return Arrays.asList(Build.SUPPORTED_ABIS).contains(abi);
    }

    /** The stream's text (UTF-8), "" for none. */
    public static String streamToString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops at the first read that returns 0 or -1, and the caller keeps the job of
        // closing the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // All bytes are gathered before decoding, so a UTF-8 character split across two reads
        // still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The image's bounds (inJustDecodeBounds); throws if the uri does not open. */
    public static BitmapFactory.Options getImageOptions(Uri uri, ContentResolver resolver) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            // Unlike isValidImageSize, a uri that cannot be opened throws FileNotFoundException,
            // an IOException, to the caller instead of giving empty bounds.
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    /** The EXIF orientation of the image in degrees (0 when it has none). */
    public static float getImageOrientation(Uri uri, ContentResolver resolver) {
        try (InputStream in = resolver.openInputStream(uri)) {
            // getRotationDegrees maps the EXIF orientation tag to 0, 90, 180 or 270; a null stream
            // or unreadable data gives 0.
            return new ExifInterface(in).getRotationDegrees();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The power of two at least the scale (1 for a scale up to 1). */
    public static int calcSampleSize(double scale) {
        int size = 1;
        // The size doubles from 1 until it reaches the scale: 3.0 gives 4, 4.0 gives 4 and 0.5
        // gives 1.
        while (size < scale) {
            size *= 2;
        }
        return size;
    }

    /** The bitmap turned by the degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) throws IOException {
        if (bitmap == null) {
            // A null bitmap, as a failed decode leaves, is reported as an IOException instead of
            // passing null on.
            throw new IOException("image not decoded");
        }
        if (degrees == 0) {
            // A turn of 0 returns the same bitmap, not a copy, so recycling the input also
            // recycles the result.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For a turn of 90 or 270 the new bitmap's width and height swap; the filter flag smooths
        // other angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The app's version name, "" if unknown. */
    public static String getAppVersion(Context context) {
        try {
            // versionName is null when the manifest sets none, and then null comes back rather
            // than "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The app's signing key hash (SHA-1, Base64), as the push server knows the app by. */
    public static String getHashKey(Context context) {
        try {
            // Only the first signing certificate is hashed, so an app with several signers is
            // known by its first.
            android.content.pm.Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            return android.util.Base64.encodeToString(digest.digest(signatures[0].toByteArray()), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, a missing SHA-1 provider included, gives "" instead of an exception.
            return "";
        }
    }

    /** Pushes are on: a user is signed in, for whom a token refresh registers again. */
    public static boolean isServiceActive(Context context) {
        // Pushes count as on exactly when isSignedIn is true; nothing else is checked.
        return isSignedIn(context);
    }
}
