package com.draratro.sie.metropolis;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of MainApplication (its Test<Application> convention) to do
 * the host's part that Android's installer does: a native library folder (empty: no .so files
 * here), SoLoader in test mode, React Native's feature flags, the phone's built-in audio devices and its device id (ANDROID_ID). The app's own onCreate runs whole.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        File libs = new File(getFilesDir(), "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        // the device's id, which every Android device has (Robolectric's has none)
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5c1d0a7e93b24f68");
        super.onCreate();
        SoLoader.setInTestMode();
        try {
            Field mapping = SoLoader.class.getDeclaredField("externalSoMapping");
            mapping.setAccessible(true);
            mapping.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        ViewHost.builtInAudioDevices(this);
    }
}
