package com.draratro.sie.metropolis;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Robolectric creates this in place of MainApplication (its Test<Application> convention) to do
 * the host's part that Android's installer does: a native library folder (empty: no .so files
 * here), SoLoader in test mode, React Native's feature flags, the phone's built-in audio devices, its back camera and its media store. The app's own onCreate runs whole.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        File libs = new File(getFilesDir(), "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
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
        HostCamera.install();
        org.robolectric.Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }
}
