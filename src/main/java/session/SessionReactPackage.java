/*
 * React Native asks this package for its native modules and view managers. The modules are built
 * fresh for each context, and one of them gets the shared AuthConfig.
 */
package session;

import auth.AuthConfig;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.draratro.sie.mps.rn.account.ls.module.LandspeederModule;
import com.draratro.sie.mps.rn.account.nauth.NativeAuthModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The account modules of the signed-in session for React Native.
 */
public class SessionReactPackage implements ReactPackage {
    /**
     * The AuthConfig object passed in here is handed to each LandspeederModule this package
     * creates.
     */
    private final AuthConfig session;

    public SessionReactPackage(AuthConfig session) {
        this.session = session;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // New instances on every call, with NativeAuthModule always first in the list.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeAuthModule(reactContext));
        modules.add(new LandspeederModule(reactContext, session));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package supplies no native UI components.
        return Collections.emptyList();
    }
}
