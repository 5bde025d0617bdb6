/*
 * Reads device, locale, telephony and display facts, caching the costlier ones in fields. Build
 * values are read on every call. The locale tag, country, Android ID, installation ID, emulator
 * check and tablet check are each computed once. The context is held only until the tablet check,
 * installation ID, Android ID and locale tag are all cached, and then it is set to null. By then
 * every getter that reads the stored context has cached its value. getHourFormat takes its own
 * context instead.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
    private String androidId;
    private String installationId;
    private String country;
    private String localeTag;
    /**
     * Each Checked flag marks that its paired result is cached, so a false result is not computed
     * again.
     */
    private boolean emulatorChecked;
    private boolean emulatorResult;

    private boolean tabletChecked;
    private boolean tabletResult;

    /**
     * This is a flag rather than a null test, so a null result from the reader is cached too.
     */
    private boolean installationIdChecked;
    private Context context;
    /**
     * Null when the device has no telephony service. The operator getters then report "unknown".
     */
    private final TelephonyManager telephonyManager;

    /**
     * Holds the current locale only between getCountry and getLocaleTag. getLocaleTag clears it
     * once the tag is built.
     */
    private Locale locale;

    public DeviceInfo(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void releaseContextIfDone() {
        if ((tabletChecked) &&
            (installationIdChecked) &&
            (androidId != null) &&
            (localeTag != null)) {
            context = null;
        }
    }

    private Locale getLocale() {
        // Takes the first entry of the configuration's locale list, which is the user's primary
        // locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * The tag comes from the locale alone, so a US English locale gives "en-US". The country
     * argument does not change it.
     */
    private String formatLocaleTag(Locale l, String country) {
        return l.toLanguageTag();
    }

    private void readRealMetrics(DisplayMetrics metrics) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            // getRealMetrics includes system decorations, so it reports the full physical screen.
            // If no window manager is found, the metrics keep their zero defaults.
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }
    }

    public String getBrand() {
        return Build.BRAND ;
    }

    public String getCountry() {
        if (country != null) {
            return country;
        }

        if (locale == null) {
            locale = getLocale();
        }
        // This is an empty string when the locale has no region. An empty value is still non-null,
        // so it is cached.
        country = locale.getCountry();
        return country;
    }

    public String getLocaleTag() {
        if (localeTag != null) {
            return localeTag;
        }

        if (locale == null) {
            locale = getLocale();
        }

        if (country == null) {
            country = getCountry();
        }

        localeTag = formatLocaleTag(locale, country);
        // Cleared once the tag is cached. The country is cached by then too, so neither getter
        // reads the locale again.
        locale = null;
        releaseContextIfDone();

        return localeTag;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER ;
    }

    public String getModel() {
        return Build.MODEL ;
    }

    public String getNetworkOperatorName() {
        return (telephonyManager == null) ? "unknown" : telephonyManager.getNetworkOperatorName();
    }

    public String getInstallationId() {
        if (installationIdChecked) {
            return installationId;
        }

        // The reader needs the context, and releaseContextIfDone only drops the context after the
        // flag below is set.
        InstallationIdReader installationIdReader = new InstallationIdReader(context);
        installationId = installationIdReader.read();
        installationIdChecked = true;

        releaseContextIfDone();

        return installationId;
    }

    public String getSimOperatorName() {
        return (telephonyManager == null) ? "unknown" : telephonyManager.getSimOperatorName();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE ;
    }

    public String getOsVersionShort() {
        // Keeps the first two digit runs of the release string and pads with "0". For example
        // "8.1.0" gives "8.1", "13" gives "13.0", and a string with no digits gives "0.0".
        String release = Build.VERSION.RELEASE;
        String parts[] = new String[2];
        final Pattern digits = Pattern.compile("[0-9]+");
        Matcher digitM = digits.matcher(release);
        int i = 0;
        while (digitM.find()){
            parts[i] = digitM.group();
            i++;

            if(i >= parts.length) {
                break;
            }
        }
        while(i < parts.length){
            parts[i] = "0";
            i++;
        }
        return TextUtils.join(".", parts);
    }

    public int getHourFormat(Context context) {
        // Uses the caller's context, not the stored one, so it still works after the stored
        // context is dropped.
        if (DateFormat.is24HourFormat(context)) {
            return 24;
        } else {
            return 12;
        }
    }

    public String getAndroidId() {
        if (androidId != null) {
            return androidId;
        }

        androidId = Settings.Secure.getString((context.getContentResolver()), Settings.Secure.ANDROID_ID);
        releaseContextIfDone();

        return androidId;
    }

    public boolean isEmulator() {
        if (emulatorChecked) {
            return emulatorResult;
        }
        String fingerprint = Build.FINGERPRINT;

        // Any one of these fingerprint, model, manufacturer, brand or product markers marks the
        // device as an emulator. The answer is cached because Build values are fixed for the
        // process.
        boolean result = fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("userdebug")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("VirtualBox")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.startsWith("sdk_gphone64")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.MANUFACTURER.contains("innotek")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);

        emulatorResult = result;
        emulatorChecked = true;
        return result;
    }

    public boolean isTablet() {
        if (tabletChecked) {
            return tabletResult;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        readRealMetrics(metrics);
        // Pixels divided by dots per inch gives the length of each side in inches. For example,
        // 1600 by 2560 pixels at 220 dpi gives about 7.27 and 11.64 inches, a diagonal of about
        // 13.7 inches, so the device counts as a tablet.
        double x = Math.pow((double) metrics.widthPixels/ metrics.xdpi, 2);
        double y = Math.pow((double) metrics.heightPixels/ metrics.ydpi, 2);
        double screenDiagonal = Math.sqrt(x + y);

        // NOTE - Assume the device is not a tablet until its screen is larger than 6.9 inches.
        boolean result = false;
        // A diagonal above 6.9 and up to 18 inches counts as a tablet. A diagonal below 3 or above
        // 18 keeps the default false. So does NaN, which comes from zero metrics because 0/0 fails
        // every comparison.
        if (screenDiagonal >= 3.0 && screenDiagonal <= 6.9) {
            result = false;
        } else if (screenDiagonal <= 18.0 && screenDiagonal > 6.9) {
            result = true;
        }

        tabletResult = result;
        tabletChecked = true;
        releaseContextIfDone();
        return result;
    }
}
