/*
 * Exposes four native modules to React Native and supplies no view managers.
 */
package app.device;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ralverio.systeminfo.AccessibilityInfoModule;
import com.ralverio.systeminfo.AppInfoModule;
import com.ralverio.systeminfo.DeviceInfoModule;
import com.ralverio.systeminfo.ScreenInfoModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the React Native modules DeviceInfoModule, AppInfoModule, ScreenInfoModule and
 * AccessibilityInfoModule.
 */
public class SystemInfoPackage implements ReactPackage {

    /**
     * Builds a new list on each call, in fixed order: device, app, screen, then accessibility
     * info. Every module gets the same React application context.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DeviceInfoModule(reactContext));
        modules.add(new AppInfoModule(reactContext));
        modules.add(new ScreenInfoModule(reactContext));
        modules.add(new AccessibilityInfoModule(reactContext));
        return modules;
    }

    /**
     * An empty list means no custom native views are registered.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
