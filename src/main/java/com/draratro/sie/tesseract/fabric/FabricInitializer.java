/*
 * Lazily created singleton that initializes Fabric with the Twitter kit, and adds Crashlytics when
 * the user has opted in. The single-argument initializeKits derives the opt-in from the platform
 * privacy status, and canUseCrashlytics reports whether Crashlytics was included. Twitter
 * credentials come from SecureResource. After one successful run, later calls return false without
 * doing anything.
 */
package com.draratro.sie.tesseract.fabric;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.draratro.sie.tesseract.platformprivacy.PlatformPrivacyUtil;
import com.draratro.sie.tesseract.secure.SecureResource;
import com.draratro.sie.react.util.LogUtils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.security.GeneralSecurityException;

@SuppressWarnings("deprecation")
public final class FabricInitializer {
    private static final String TAG = FabricInitializer.class.getSimpleName();

    private static FabricInitializer sInstance = null;

    // if true, you can initialize fabric kits.
    private boolean mCanInitializeKits = true;

    // if true, you can use a crashlytics kit.
    private boolean mCanUseCrashlytics = false;

    private FabricInitializer() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized FabricInitializer getInstance() {
        if (null == sInstance) {
            sInstance = new FabricInitializer();
        }

        return sInstance;
    }

    public boolean initializeKits(final Context aContext) {
        // Platform Privacyの設定に基づいて、Fabric KitのOpt-in・outを行う
        String platformPrivacyStatus = PlatformPrivacyUtil.getPlatformPrivacyStatus(aContext);
        // A null or empty status means the setting could not be read. No kits start and
        // mCanInitializeKits stays true, so a later call can still succeed.
        if (TextUtils.isEmpty(platformPrivacyStatus)) {
            // 設定が取得できない場合は kit の初期化をせずに戻る
            return false;
        }

        // Full data sharing turns into opt-in, which includes Crashlytics, and service-data-only
        // turns into opt-out. Any other status returns false without initializing.
        if (platformPrivacyStatus.equals("SERVICE_DATA_AND_ADDITIONAL_DATA")) {
            return initializeKits(aContext, true);
        } else if (platformPrivacyStatus.equals("SERVICE_DATA_ONLY")) {
            return initializeKits(aContext, false);
        }

        return false;
    }

    public boolean initializeKits(final Context aContext, boolean isOptIn) {
        // A false value means a previous run completed, so this call is a no-op.
        if (!mCanInitializeKits) {
            return false;
        }

        LogUtils.d(TAG, "initializeKits: isOptIn=" + String.valueOf(isOptIn));

        SecureResource psr = SecureResource.getInstance();
        try {
            // Both credentials are read before Fabric.with runs. A GeneralSecurityException from
            // either one is rethrown unchecked, and mCanInitializeKits stays true.
            TwitterAuthConfig authConfig = new TwitterAuthConfig(
                    psr.get("twitter.key"),
                    psr.get("twitter.sec")
            );

            if (!isOptIn) {
                // without opt-in, initialize Fabric and Kits without Crashlytics.
                Fabric.with(aContext, new Twitter(authConfig));
            } else {
                // with opt-in, initialize Fabric and Kits including Crashlytics.
                Fabric.with(aContext, new Twitter(authConfig), new Crashlytics());
                // Set only on the opt-in path, so canUseCrashlytics stays false after a
                // service-data-only start or before any start.
                mCanUseCrashlytics = true;
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException();
        }

        // Reached only after Fabric.with has returned, so any earlier exit leaves initialization
        // open to a retry.
        mCanInitializeKits = false;
        return true;
    }

    public boolean canUseCrashlytics() {
        return mCanUseCrashlytics;
    }
}
