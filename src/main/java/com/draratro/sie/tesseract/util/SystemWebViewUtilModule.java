package com.draratro.sie.tesseract.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Util module for system's WebView package
 */
public final class SystemWebViewUtilModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "SystemWebViewUtil";

    public SystemWebViewUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Null below Lollipop or when the expected package is not installed.
     */
    private static PackageInfo getWebViewPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Chrome is used as the WebView package since Android N
                return packageManager.getPackageInfo("com.android.chrome", 0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return packageManager.getPackageInfo("com.google.android.webview", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing, just return null then.
        }
        return null;
    }

    /**
     * Only a versionName of 53.x or 54.x counts as invalid. Any other version, or no package
     * found, is valid.
     */
    public static boolean isWebViewValid(Context context) {
        boolean isValid = true;
        PackageInfo packageInfo = getWebViewPackageInfo(context);
        // if package does not exist, possibly WebView provider is changed,
        // take it as valid here
        if (null != packageInfo &&
                (packageInfo.versionName.startsWith("53.") || packageInfo.versionName.startsWith("54."))) {
            isValid = false;
        }
        return isValid;
    }

    public static String getWebViewAppName(Context context) {
        // Empty string when no WebView package is found.
        String appName = "";

        PackageInfo packageInfo = getWebViewPackageInfo(context);
        if (packageInfo != null) {
            appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        }

        return appName;
    }

    private static String getWebViewMarketLink(Context context) {
        // Empty when no package is found. The caller still starts a view intent on that empty URI,
        // and any failure rejects the promise.
        String url = "";
        PackageInfo packageInfo = getWebViewPackageInfo(context);
        if (packageInfo != null) {
            url = "market://details?id=" + packageInfo.packageName;
        }
        return url;
    }

    @ReactMethod
    public void launchSystemWebViewUpdate(Promise promise) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The application context serves as the Context for the package lookup.
        String url = getWebViewMarketLink(getReactApplicationContext());
        intent.setData(Uri.parse(url));

        try {
            getCurrentActivity().startActivity(intent);
            // Resolves once the store activity starts, not after any update.
            promise.resolve(true);
        } catch (Exception e) {
            // Handle the Google Play Store is not installed or WebView package is not found in Play Store.
            promise.reject(new JSApplicationCausedNativeException("Failed to open " + url));
        }
    }
}
