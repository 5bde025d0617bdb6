/*
 * Registers the secure-resource native module with React Native: each createNativeModules call
 * builds a new SecureResourceReactModule bound to the given application context, and the package
 * adds no view managers.
 */
package app.secure;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.draratro.sie.metropolis.secure.SecureResourceReactModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SecureResourceReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Arrays.asList gives a fixed-size list holding exactly one module.
        return Arrays.asList(new NativeModule[]{new SecureResourceReactModule(reactApplicationContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}
