package com.draratro.sie.metropolis;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.draratro.snei.np.android.sso.service.SsoService;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Robolectric creates this in place of MainApplication (its Test<Application> convention) to do
 * the host's part that Android's installer and process start do: the manifest's content providers, a native library folder (empty: no .so files
 * here), SoLoader in test mode, React Native's feature flags, the phone's built-in audio devices, its back camera and its
 * media store, its device id (ANDROID_ID), and the normal permissions of the manifest that the sign-in checks (granted at
 * install). The app's own onCreate runs whole.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        File libs = new File(getFilesDir(), "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        org.robolectric.Shadows.shadowOf(this).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // the device's id, which every Android device has (Robolectric's has none)
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5c1d0a7e93b24f68");
        installContentProviders();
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
        bindsOwnSsoService();
        HostCamera.install();
        org.robolectric.Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    /** Android creates the manifest's content providers (highest initOrder first) before the application's onCreate,
     *  where Robolectric creates each when it is first used: Firebase's FirebaseInitProvider starts the default app there. */
    private void installContentProviders() {
        try {
            android.content.pm.ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers;
            java.util.Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (android.content.pm.ProviderInfo info : providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class)).create(info);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android creates a bound service of the app when a client binds it (Robolectric hands bindService no
     * service): the app's own SSO service, created on the first use of its binder.
     */
    private void bindsOwnSsoService() {
        ComponentName sso = new ComponentName(this, SsoService.class);
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindService(sso, new Binder() {
            private IBinder service;

            @Override
            public synchronized IInterface queryLocalInterface(String descriptor) {
                if (service == null) {
                    Intent intent = new Intent().setComponent(sso);
                    service = Robolectric.buildService(SsoService.class, intent).create().get().onBind(intent);
                }
                return service.queryLocalInterface(descriptor);
            }
        });
    }
}
