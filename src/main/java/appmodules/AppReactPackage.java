/*
 * Hands React Native the app's native modules and view managers. Every module is built on the same
 * ReactApplicationContext, and each call builds a new set of objects rather than reusing earlier
 * ones. Both lists come from Arrays.asList, so they are fixed in size and cannot be extended by
 * the caller. The view managers take no context at all.
 */
package appmodules;

import com.drabevo.DrabeVoViewManager;
import com.drabevo.PsMobileRnDropZoneDetectorManager;
import com.draratro.sie.metropolis.exitapp.ExitAppReactModule;
import com.draratro.sie.metropolis.lockScreen.LockScreen;
import com.draratro.sie.metropolis.push.CloseNotificationTray;
import com.draratro.sie.metropolis.push.InitialNotification;
import com.draratro.sie.metropolis.push.NotificationFinder;
import com.draratro.sie.metropolis.push.NotificationDrawer;
import com.draratro.sie.metropolis.push.NotificationService;
import com.ralverio.branch.PSMBranchModule;
import com.ralverio.bravonix.BravoNixModule;
import com.ralverio.customtabs.CustomTabsModule;
import com.ralverio.intersectionobserver.IntersectionObserverManager;
import com.ralverio.dbencryptionkey.KeyGenerator;
import com.ralverio.nativeperformance.NativePerformanceModule;
import com.ralverio.metadatahelper.MetadataHelperModule;
import com.ralverio.persistent.PersistentDataModule;
import com.ralverio.proximitysensor.ProximitySensorModule;
import com.ralverio.remoteplayutil.RemoteAppUtilModule;
import com.ralverio.systeminfo.ProcessInfoModule;
import com.ralverio.telemetry.NativeTelemetryEventEmitter;
import com.draratro.sie.tesseract.NativeHelperReactModule;
import com.draratro.sie.tesseract.adobemobile.AdobeMobileAnalyticsModule;
import com.draratro.sie.tesseract.deviceinfo.DeviceInfoComplementModule;
import com.draratro.sie.tesseract.nativefetch.NativeFetchHelperReactModule;
import com.draratro.sie.tesseract.persistent.ReactPersistentInfoModule;
import com.draratro.sie.tesseract.platformprivacy.PlatformPrivacyModule;
import com.draratro.sie.tesseract.provider.SigninUserUtilModule;
import com.draratro.sie.tesseract.share.CustomShareModule;
import com.draratro.sie.tesseract.util.SystemUtilReactModule;
import com.draratro.sie.tesseract.util.SystemWebViewUtilModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules and view managers that no other package creates, and the older
 * app's (tesseract) modules whose roles the current app has under no other name.
 */
public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // List order is the order in which the modules are handed to React Native.
        // NativeTelemetryEventEmitter here is the module TelemetryClient.sendTelemetry looks up;
        // without it, that call throws IllegalStateException. The modules after the comment below
        // are the older app's, registered alongside the current ones.
        return Arrays.<NativeModule>asList(
                new ExitAppReactModule(reactContext),
                new LockScreen(reactContext),
                new CloseNotificationTray(reactContext),
                new NotificationDrawer(reactContext),
                new InitialNotification(reactContext),
                new NotificationFinder(reactContext),
                new NotificationService(reactContext),
                new PSMBranchModule(reactContext),
                new CustomTabsModule(reactContext),
                new KeyGenerator(reactContext),
                new MetadataHelperModule(reactContext),
                new NativePerformanceModule(reactContext),
                new PersistentDataModule(reactContext),
                new ProcessInfoModule(reactContext),
                new ProximitySensorModule(reactContext),
                new RemoteAppUtilModule(reactContext),
                new NativeTelemetryEventEmitter(reactContext),
                new BravoNixModule(reactContext),
                // the older app's modules whose roles the current app has under no other name
                new NativeHelperReactModule(reactContext),
                new NativeFetchHelperReactModule(reactContext),
                new SigninUserUtilModule(reactContext),
                new ReactPersistentInfoModule(reactContext),
                new SystemWebViewUtilModule(reactContext),
                new CustomShareModule(reactContext),
                new SystemUtilReactModule(reactContext),
                new PlatformPrivacyModule(reactContext),
                new DeviceInfoComplementModule(reactContext),
                new AdobeMobileAnalyticsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // These three managers are the only views this package gives JavaScript; like the modules,
        // each call creates fresh instances.
        return Arrays.<ViewManager>asList(
                new IntersectionObserverManager(),
                new DrabeVoViewManager(),
                new PsMobileRnDropZoneDetectorManager());
    }
}
