/*
 * Acts as the React context that native modules see in a test. The constructor reads the app's
 * ReactNativeHost packages and registers a supplier for each module name, creating eager packages'
 * modules at once and lazy ones on first lookup. call finds the named @ReactMethod and builds its
 * arguments from a JSON array, with recording proxies for promises and callbacks. It then invokes
 * the method, drains the main looper and appends started activities, services and broadcasts to
 * out. All results land in the single out list in the order they happen, and tests read them by
 * position.
 */
package com.draratro.sie.metropolis;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.EventDispatcherProvider;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stands in for the JavaScript side: it takes the native modules from MainApplication's own
 * ReactNativeHost packages, calls a module's @ReactMethod with JSON arguments as React Native
 * passes them, and records what comes back (resolve, reject, callbacks) and every event emitted.
 */
public class JsSide extends BridgeReactContext implements EventDispatcherProvider {
    /**
     * Every recorded line in order: promise and callback results, events, thrown errors, starts
     * and stops. It is never cleared, so each call appends after the earlier lines.
     */
    public final List<String> out = new ArrayList<>();
    /** The activities started, as printed in out. */
    public final List<Intent> started = new ArrayList<>();
    /** The app's own services that run. */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Suppliers by module name in registration order; that order decides which module
     * getNativeModule(Class) finds first.
     */
    private final Map<String, Supplier<NativeModule>> suppliers = new LinkedHashMap<>();
    /**
     * Modules already created and initialized, by name; module fills it at most once per name.
     */
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * The class name of each lazily created module, mapped to its module name.
     */
    private final Map<String, String> lazyClasses = new HashMap<>();
    private final Activity activity;
    private final List<ReactPackage> packages = new ArrayList<>();
    /** React Native's UI manager, where a ViewHost plays its part. */
    public UIManager uiManager;

    public JsSide(Context app, Activity activity) throws Exception {
        super(app);
        this.activity = activity;
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // Looked up on ReactNativeHost itself, so invoking it on host still runs the application's
        // own override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
            packages.add((ReactPackage) reactPackage);
            if (reactPackage instanceof BaseReactPackage) {
                // React Native creates these lazily, by name, when JavaScript first asks.
                BaseReactPackage lazy = (BaseReactPackage) reactPackage;
                lazy.getReactModuleInfoProvider().getReactModuleInfos().forEach((name, info) -> {
                    // The supplier calls getModule with this context only when module(name) first
                    // runs for that name.
                    add(name, () -> lazy.getModule(name, this));
                    lazyClasses.put(info.className(), name);
                });
            } else {
                try {
                    for (NativeModule module : ((ReactPackage) reactPackage).createNativeModules(this)) {
                        add(module.getName(), () -> module);
                        // React Native initializes the modules it creates at start, before JavaScript runs.
                        module(module.getName());
                    }
                } catch (LinkageError e) {
                    // On a device React Native fails the same way; here the package's native library is absent.
                    System.out.println("PACKAGE " + reactPackage.getClass().getName() + " failed: " + e);
                }
            }
        }
        // Lifecycle listeners that modules registered during creation are resumed with this
        // activity; without an activity no resume is signalled.
        if (activity != null) {
            onHostResume(activity);
        }
    }

    /** Prints the broadcasts sent and the activities and services started since the last time. */
    void reportStarted() throws Exception {
        // Robolectric records broadcasts and starts on the application's shadow. Each getNext call
        // consumes one entry, so a later report shows only what is new.
        ShadowContextWrapper app = Shadows.shadowOf((android.content.ContextWrapper) getBaseContext());
        for (Intent i : app.getBroadcastIntents()) {
            out.add("BROADCAST " + i);
        }
        // Broadcasts are listed, not consumed, so the list is cleared to keep them from printing
        // twice.
        app.clearBroadcastIntents();
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            out.add("STARTED activity " + i + " " + i.getExtras());
            started.add(i);
        }
        // Starts made through the activity itself are recorded on its own shadow, not on the
        // application's.
        for (Intent i = activity == null ? null : Shadows.shadowOf(activity).getNextStartedActivity(); i != null;
                i = Shadows.shadowOf(activity).getNextStartedActivity()) {
            out.add("STARTED activity " + i + " " + i.getExtras());
            started.add(i);
        }
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            out.add("STARTED service " + i + " " + i.getExtras());
            // Android creates the app's own service and hands it the intent.
            android.content.pm.ResolveInfo resolved = getPackageManager().resolveService(i, 0);
            if (resolved != null && resolved.serviceInfo.packageName.equals(getPackageName())) {
                Intent intent = i;
                // There is one controller per service class. The first start creates the service;
                // later starts hand the intent to the same instance, with start id 1.
                services.computeIfAbsent(resolved.serviceInfo.name, name -> Robolectric.buildService(
                        forName(name).asSubclass(Service.class), intent).create()).withIntent(i).startCommand(0, 1);
            }
        }
        for (Intent i = app.getNextStoppedService(); i != null; i = app.getNextStoppedService()) {
            out.add("STOPPED service " + i);
            // The controller is looked up by the stopped intent's component class name, the same
            // key used when it started; a service that was never created here is only printed.
            ServiceController<?> service = services.remove(i.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** React Native's UI queue thread is the main looper here. */
    @Override
    public void runOnUiQueueThread(Runnable runnable) {
        // The runnable runs only when the main looper is idled, as idle and call do.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The view managers of the packages by JS name; as in React Native, a later one of a name replaces an earlier. */
    public Map<String, ViewManager> viewManagers() {
        Map<String, ViewManager> managers = new HashMap<>();
        for (ReactPackage reactPackage : packages) {
            // On-demand packages are asked by name and create just the managers they list; other
            // packages create all of theirs at once.
            if (reactPackage instanceof ViewManagerOnDemandReactPackage) {
                ViewManagerOnDemandReactPackage onDemand = (ViewManagerOnDemandReactPackage) reactPackage;
                for (String name : onDemand.getViewManagerNames(this)) {
                    managers.put(name, onDemand.createViewManager(this, name));
                }
            } else {
                for (ViewManager manager : reactPackage.createViewManagers(this)) {
                    managers.put(manager.getName(), manager);
                }
            }
        }
        return managers;
    }

    void add(String name, Supplier<NativeModule> supplier) {
        // Names are unique across all packages; a second registration of a name throws instead of
        // replacing the first.
        if (suppliers.put(name, supplier) != null) {
            throw new IllegalStateException("two native modules named " + name);
        }
    }

    public NativeModule module(String name) {
        // An unknown name gives null, which call turns into an error.
        Supplier<NativeModule> supplier = suppliers.get(name);
        // As React Native's module holder does, a module is initialized once it is created.
        return supplier == null ? null : modules.computeIfAbsent(name, key -> {
            NativeModule module = supplier.get();
            module.initialize();
            return module;
        });
    }

    /** Calls name.method(args) and returns the lines it printed. */
    public List<String> call(String name, String method, String jsonArgs) throws Exception {
        NativeModule module = module(name);
        if (module == null) {
            throw new IllegalArgumentException("no native module " + name);
        }
        // Arguments are taken by position from this array; opt gives null past its end.
        JSONArray args = new JSONArray(jsonArgs);
        // React Native exposes the @ReactMethods the module's own class declares.
        for (Method m : module.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = m.getParameterTypes();
                Object[] values = new Object[types.length];
                // i walks the Java parameters and j the JSON arguments, because promise and
                // callback parameters take no JSON argument. For foo(String, int, Promise) with
                // ["a",2], values become "a", 2 and a recorder.
                for (int i = 0, j = 0; i < types.length; i++) {
                    values[i] = types[i] == Promise.class || types[i] == Callback.class
                            ? recorder(types[i], i)
                            : convert(types[i], args.opt(j++));
                }
                // As React Native's method wrapper, private @ReactMethods too.
                m.setAccessible(true);
                try {
                    m.invoke(module, values);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // What the method throws reaches React Native's bridge, not the promise.
                    out.add("THROWN " + e.getCause());
                }
                // The looper is drained and starts are reported only after the method returns, so
                // work it posted to the main thread is in out before call returns.
                idle();
                reportStarted();
                if (activity != null && activity.isFinishing()) {
                    out.add("FINISHED " + activity.getClass().getSimpleName());
                }
                if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                    out.add("KILLED this process");
                }
                // The whole shared out list is returned, lines from earlier calls included.
                return out;
            }
        }
        // Reached when no method of that name declared by the module's own class carries
        // @ReactMethod; inherited ones are not looked at.
        throw new IllegalArgumentException("no @ReactMethod " + name + "." + method);
    }

    /**
     * Runs what is queued on the main thread. React Native libraries that build native maps there
     * (react-native-branch's session broadcast) fail on this host: that is reported and skipped.
     */
    public void idle() {
        // Each LinkageError from a queued task is recorded and idling is tried again. After ten
        // failures it returns without a further attempt.
        for (int i = 0; i < 10; i++) {
            try {
                ShadowLooper.idleMainLooper();
                return;
            } catch (LinkageError e) {
                out.add("NATIVE " + e);
            }
        }
    }

    private Object recorder(Class<?> type, int index) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            // Object's own methods are answered here so the proxy can be hashed, compared and
            // printed: the hash is the parameter's index, equality is identity, and the text is
            // the interface's simple name.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("hashCode") ? index : m.getName().equals("equals") ? proxy == a[0] : type.getSimpleName();
            }
            // A promise prints its method name in capitals, so resolve(x) gives RESOLVE [x]; a
            // callback always prints CALLBACK with its arguments.
            String word = type == Callback.class ? "CALLBACK" : m.getName().toUpperCase();
            // Varargs arrive as one Object[], which is unwrapped so invoke(1, 2) prints [1, 2]
            // rather than [[1, 2]].
            Object[] shown = a.length == 1 && a[0] instanceof Object[] ? (Object[]) a[0] : a;
            out.add(word + " " + Arrays.deepToString(shown));
            return null;
        });
    }

    static Object convert(Class<?> type, Object json) throws Exception {
        Object value = plain(json);
        // JSON null and missing arguments become null for any parameter type.
        if (value == null) {
            return null;
        } else if (type == ReadableMap.class) {
            return NativeMapShadows.readable((Map<String, Object>) value);
        } else if (type == ReadableArray.class) {
            return NativeMapShadows.readable((List<?>) value);
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        // Strings, booleans and anything else pass through as plain returned them.
        return value;
    }

    /**
     * Turns parsed JSON into plain Java, recursively: objects into HashMaps, arrays into
     * ArrayLists, and JSONObject.NULL into null.
     */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (java.util.Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        // Every JS module is a recording proxy. Any call adds an EVENT line with its arguments, so
        // emit("x", 1) gives EVENT [x, 1]; a call without arguments gives the method's name
        // instead.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            out.add("EVENT " + (a == null ? m.getName() : Arrays.deepToString(a)));
            return null;
        }));
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> type) {
        // A lazily created module is found by its exact class name, so it is created only when
        // that class is asked for.
        if (lazyClasses.containsKey(type.getName())) {
            return type.cast(module(lazyClasses.get(type.getName())));
        }
        for (String name : suppliers.keySet()) {
            // Lazy modules are skipped in the scan so a type check never creates them. Eager ones
            // exist already, so module(name) only reads the cache.
            if (!lazyClasses.containsValue(name) && type.isInstance(module(name))) {
                return type.cast(module(name));
            }
        }
        return null;
    }

    @Override
    public NativeModule getNativeModule(String name) {
        return module(name);
    }

    @Override
    public boolean isBridgeless() {
        // The context counts as bridgeless, and has a Fabric UI manager and event dispatcher, only
        // once uiManager is set.
        return uiManager != null;
    }

    @Override
    public UIManager getFabricUIManager() {
        return uiManager;
    }

    @Override
    public EventDispatcher getEventDispatcher() {
        return uiManager == null ? null : uiManager.getEventDispatcher();
    }

    /**
     * Both methods always report a live instance, so modules that check for one before acting go
     * on.
     */
    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    @Override
    public boolean hasActiveCatalystInstance() {
        return true;
    }
}
