package deeplink;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.draratro.sie.metropolis.deeplink.InComingDeepLinkModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Native Modules package to expose deep link module to React Native
 */
public class DeepLinkPackage implements ReactPackage {
    /**
     * Native modules to be exported to React Native.
     *
     * @param reactApplicationContext react application context
     * @return list of native modules.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Exposes exactly one native module, and a new InComingDeepLinkModule is created each time
        // React Native asks this package for its modules.
        return Arrays.<NativeModule>asList(new InComingDeepLinkModule(reactApplicationContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // This package adds no custom views, so nothing is registered.
        return Collections.emptyList();
    }
}
