/*
 * onCreate prepares the JVM and the device in a fixed order: name resolution and TLS trust first,
 * then the native library folder, permissions, device id and content providers, all before the
 * app's own onCreate, and SoLoader, feature flags, audio, SSO binding, camera, key store and media
 * store after it. installPermissions and the static grant both read the manifest's requested
 * permissions through declared, and grant keeps the notification switch in step with
 * POST_NOTIFICATIONS. bindsOwnSsoService registers a binder that creates SsoService only on the
 * first interface lookup.
 */
package com.draratro.sie.metropolis;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.draratro.snei.np.android.sso.service.SsoService;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

import com.draratro.sie.tesseract.prejsboot.PrefetchTopJsonTask;
import com.draratro.sie.tesseract.util.BuildConfigWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.lang.reflect.Field;

import okhttp3.tls.HeldCertificate;

import org.robolectric.Robolectric;

/**
 * Robolectric creates this in place of MainApplication (its Test<Application> convention) to do
 * the host's part that Android's installer and process start do: the manifest's content providers, a native library folder (empty: no .so files
 * here), SoLoader in test mode, React Native's feature flags, the phone's built-in audio devices, its back camera, its
 * media store and its key store, its device id (ANDROID_ID), and the normal permissions that the manifest declares (granted at
 * install). The app's own onCreate runs whole. Its network: the older app's top-JSON host is this machine (the
 * hosts file the JVM reads, pom.xml's -Djdk.net.hosts.file), and the device trusts DEVICE_CA, which signs the
 * certificates of server stand-ins for such hosts.
 */
public class TestMainApplication extends MainApplication {
    /** An authority the device trusts, as a user-installed one. */
    public static final HeldCertificate DEVICE_CA = new HeldCertificate.Builder().certificateAuthority(0).build();
    /** This machine's loopback address that the network gives the top-JSON host, one a JVM, so that runs side by side keep apart. */
    private static final String TOP_JSON_HOST_ADDRESS = "127.0." + new java.util.Random().nextInt(256) + "." + (1 + new java.util.Random().nextInt(254));

    @Override
    public void onCreate() {
        try {
            // The host comes from the same URL the prefetch uses, so the hosts entry below matches
            // it.
            String host = android.net.Uri.parse(topJsonUrl(this)).getHost();
            // Overwrites the file named by jdk.net.hosts.file with localhost plus one line mapping
            // the top-JSON host to TOP_JSON_HOST_ADDRESS; the JVM must be started with that
            // property set.
            Files.writeString(Paths.get(System.getProperty("jdk.net.hosts.file")), "127.0.0.1 localhost\n" + TOP_JSON_HOST_ADDRESS + " " + host + "\n");
            // An empty PKCS12 store, loaded from null, that holds only DEVICE_CA.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("device-ca", DEVICE_CA.certificate());
            File store = new File(getFilesDir(), "trusted.p12");
            try (FileOutputStream out = new FileOutputStream(store)) {
                // This password must match javax.net.ssl.trustStorePassword set below.
                trusted.store(out, "device".toCharArray());
            }
            // JSSE reads these properties when it builds its default trust manager, so they are
            // set before the app's onCreate opens any TLS connection.
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "device");
        } catch (Exception e) {
            // Any failure here stops the application's creation, so no test runs with half-set
            // networking.
            throw new IllegalStateException(e);
        }
        // An empty lib folder under the files directory becomes nativeLibraryDir, so
        // native-library lookups point at a directory that exists.
        File libs = new File(getFilesDir(), "lib");
        libs.mkdirs();
        getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        // Granted before super.onCreate so the app's own startup sees permissions as after
        // install.
        installPermissions();
        // the device's id, which every Android device has (Robolectric's has none)
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5c1d0a7e93b24f68");
        // Providers are created before super.onCreate, the order Android uses.
        installContentProviders();
        super.onCreate();
        // Test mode is set after the app's own onCreate has run.
        SoLoader.setInTestMode();
        try {
            // Reflection sets SoLoader's static externalSoMapping field to null; if the field is
            // absent on the classpath's SoLoader, this throws and creation stops.
            Field mapping = SoLoader.class.getDeclaredField("externalSoMapping");
            mapping.setAccessible(true);
            mapping.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        ViewHost.builtInAudioDevices(this);
        // Registered after super.onCreate; the binder creates the service only when first looked
        // up.
        bindsOwnSsoService();
        HostCamera.install();
        HostKeyStore.install();
        org.robolectric.Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    /**
     * The Android XML namespace, used to read the name and protectionLevel attributes of the
     * platform manifest.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * At install Android grants each normal permission that the manifest declares, by its protection level in the
     * platform's own manifest (the framework's, which Robolectric's package manager does not read); the others wait
     * for the user. Notifications are off until POST_NOTIFICATIONS is granted (an app that targets 33 or more).
     */
    private void installPermissions() {
        java.util.List<String> declared = declared(this);
        // The platform's AndroidManifest.xml from system resources lists every framework
        // permission with its protection level.
        try (android.content.res.XmlResourceParser platform = android.content.res.Resources.getSystem().getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int e = platform.next(); e != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; e = platform.next()) {
                // A permission is granted when the app requests it and its base level is normal:
                // protectionLevel 0 passes, dangerous (1) or signature (2) do not, and a missing
                // attribute defaults to 0 and counts as normal.
                if (e == org.xmlpull.v1.XmlPullParser.START_TAG && platform.getName().equals("permission")
                        && declared.contains(platform.getAttributeValue(ANDROID, "name"))
                        && (platform.getAttributeIntValue(ANDROID, "protectionLevel", 0) & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE)
                                == android.content.pm.PermissionInfo.PROTECTION_NORMAL) {
                    org.robolectric.Shadows.shadowOf(this).grantPermissions(platform.getAttributeValue(ANDROID, "name"));
                }
            }
        } catch (java.io.IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalStateException(e);
        }
        // Notifications start disabled; grant turns them on once POST_NOTIFICATIONS is granted.
        org.robolectric.Shadows.shadowOf(getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
    }

    /** The permissions that the manifest declares (those of a lower maxSdkVersion left out, as Android does). */
    private static java.util.List<String> declared(android.content.Context context) {
        try {
            // Reads requestedPermissions from the app's own package info fetched with
            // GET_PERMISSIONS.
            return java.util.Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user grants a permission (the system's permission screen, the app's settings): Android grants only one that
     * the manifest declares, and notifications follow POST_NOTIFICATIONS. False for one it does not declare, which
     * stays denied.
     */
    static boolean grant(android.content.Context context, String permission) {
        // A permission absent from the manifest is refused and nothing changes.
        if (!declared(context).contains(permission)) {
            return false;
        }
        // Granted on the application, so every context of the app sees it.
        org.robolectric.Shadows.shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(permission);
        // Recomputed after every grant, so granting another permission leaves notifications as
        // POST_NOTIFICATIONS decides.
        org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED);
        return true;
    }

    /** The URL of the older app's top JSON, which its pre-boot prefetch fetches. */
    public static String topJsonUrl(android.content.Context context) throws Exception {
        // Built from the environment BuildConfigWrapper reports, so it is the URL the prefetch
        // task fetches.
        return PrefetchTopJsonTask.getTopJsonUrl(context, BuildConfigWrapper.getPsnEnv(context));
    }

    /** Android creates the manifest's content providers (highest initOrder first) before the application's onCreate,
     *  where Robolectric creates each when it is first used: Firebase's FirebaseInitProvider starts the default app there. */
    private void installContentProviders() {
        try {
            android.content.pm.ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers;
            // b minus a sorts by initOrder descending: a provider with initOrder 100 is created
            // before one with 0.
            java.util.Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
            for (android.content.pm.ProviderInfo info : providers) {
                // Each provider class is loaded by its manifest name and created with its own
                // ProviderInfo, so its authority and flags match the manifest.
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
        // bindService for the SSO component hands clients this binder.
        org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindService(sso, new Binder() {
            private IBinder service;

            @Override
            public synchronized IInterface queryLocalInterface(String descriptor) {
                if (service == null) {
                    Intent intent = new Intent().setComponent(sso);
                    // Builds and creates SsoService and keeps the binder from its onBind for every
                    // later lookup.
                    service = Robolectric.buildService(SsoService.class, intent).create().get().onBind(intent);
                }
                // Lookups go to the service's own binder, so clients get its interface.
                return service.queryLocalInterface(descriptor);
            }
        });
    }
}
