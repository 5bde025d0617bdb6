/*
 * Runs scripted JSON steps against an Android activity under Robolectric, acting as React Native's
 * UI manager and as the device around the app. Each step picks its action by one key: created
 * views are kept by tag in views, and their managers in managerOf, so later update, command, drop
 * and tree steps can look both up. Input, web view, server, audio, notification and permission
 * steps drive the matching Android services or Robolectric shadows. Every step is logged before it
 * runs and is followed by JavaScript idling, a start report and a check for a new permission
 * request, so the JsSide's out list reads as an ordered transcript. The UI manager and event
 * dispatcher given to React Native are dynamic proxies that send events synchronously to the
 * JsSide's RCTEventEmitter module.
 */
package com.draratro.sie.metropolis;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPort;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.draratro.sie.tesseract.ls.react.view.webview.LandspeederWebViewClient;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventDispatcher;
import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.ralverio.ssowebview.ExternalUrlOpener;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import pushserver.PushServer;
import signinserver.SignInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of React Native's UI manager and of the device, for view jobs: it creates views
 * by JS name from MainApplication's packages (root tag 1 fills the launched screen), nests them,
 * sets their props through the managers' @ReactProp setters as React Native does, lays them out,
 * runs view commands and module calls, connects gamepads, and injects key, motion, scroll, drag
 * and keyboard-content input. Events sent to JavaScript land in the JsSide's out as EVENT lines.
 */
public class ViewHost {
    /**
     * The JavaScript side: its out list is the transcript every step writes to, and it also
     * supplies view managers, module calls, idling and activity callbacks.
     */
    private final JsSide js;
    private final Activity activity;
    /**
     * Built once in the constructor, and every view is created with it, so all views share this
     * activity's themed React context.
     */
    private final ThemedReactContext context;
    /**
     * View managers by JS name, taken from the JsSide once; create throws when a step names a
     * manager that is not in this map.
     */
    private final Map<String, ViewManager> managers;
    /**
     * Views by React tag. Tag 1 is the root group added in the constructor, and it has no entry in
     * managerOf.
     */
    private final Map<Integer, View> views = new HashMap<>();
    /**
     * The manager that made each view, used by update, command and drop steps, and so that a
     * ViewGroupManager parent can add its children its own way.
     */
    private final Map<Integer, ViewManager> managerOf = new HashMap<>();
    /**
     * Connected gamepads by name, mapped to the input device id that connect gave them; key and
     * motion steps look names up here.
     */
    private final Map<String, Integer> devices = new HashMap<>();
    private PushServer pushServer;
    /**
     * Collects every certificate passed to trust, and each call rebuilds the whole set, so servers
     * started earlier stay trusted.
     */
    private final HandshakeCertificates.Builder trusted = new HandshakeCertificates.Builder();
    private SignInServer signInServer;
    /** The app's last request of runtime permissions (the system's permission screen), and whether the user answered it. */
    private ShadowActivity.PermissionsRequest permissionRequest;
    /**
     * Set once answerPermissions runs, so a later grant for the same request does not deliver a
     * second result; reset when a new request object is seen after a step.
     */
    private boolean permissionAnswered;

    /**
     * Order matters here: the uiManager proxy is installed on the JsSide before any view exists,
     * and the root gets tag 1 so that steps with no parent land in it.
     */
    public ViewHost(JsSide js, Activity activity) {
        this.js = js;
        this.activity = activity;
        this.context = new ThemedReactContext(js, activity, null, -1);
        this.managers = js.viewManagers();
        // Only resolveView (from the views map) and getEventDispatcher (a fresh dispatcher each
        // time) are answered; every other UIManager method returns null to its caller.
        js.uiManager = (UIManager) Proxy.newProxyInstance(UIManager.class.getClassLoader(), new Class<?>[]{UIManager.class},
                (proxy, m, a) -> m.getName().equals("resolveView") ? views.get((Integer) a[0])
                        : m.getName().equals("getEventDispatcher") ? dispatcher() : null);
        ReactViewGroup root = new ReactViewGroup(context);
        root.setId(1);
        views.put(1, root);
        // The root fills the activity's content area, and views laid out in create are placed
        // inside it.
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Each dispatched event is handed straight to the RCTEventEmitter module, on the calling
     * thread; every other EventDispatcher method does nothing and returns null.
     */
    private EventDispatcher dispatcher() {
        return (EventDispatcher) Proxy.newProxyInstance(EventDispatcher.class.getClassLoader(), new Class<?>[]{EventDispatcher.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("dispatchEvent")) {
                        ((Event<?>) a[0]).dispatch(js.getJSModule(RCTEventEmitter.class));
                    }
                    return null;
                });
    }

    /**
     * Returns null for a tag that was never created or has already been dropped.
     */
    public View view(int tag) {
        return views.get(tag);
    }

    /** Runs each step of a JSON array in order. */
    public void run(String steps) throws Exception {
        // Stops at the first step that throws; the steps before it have already run and been
        // logged.
        JSONArray list = new JSONArray(steps);
        for (int i = 0; i < list.length(); i++) {
            step(list.getJSONObject(i));
        }
    }

    /**
     * The keys are tested in the order written, so a step that carries two keys runs only the
     * first match. An unknown step throws before the after-step idling.
     */
    public void step(JSONObject step) throws Exception {
        // Logged before the action, so any output the action causes follows its STEP line.
        js.out.add("STEP " + step);
        if (step.has("view")) {
            create(step);
        } else if (step.has("update")) {
            int tag = step.getInt("update");
            // The JSON props are converted and applied as a diff through the manager's setters, so
            // only the keys given are set and other props keep their values.
            managerOf.get(tag).updateProperties(views.get(tag),
                    new ReactStylesDiffMap((ReadableMap) JsSide.convert(ReadableMap.class, step.getJSONObject("props"))));
        } else if (step.has("command")) {
            int tag = step.getInt("command");
            ViewManager manager = managerOf.get(tag);
            String name = step.getString("name");
            // A missing args array becomes an empty one, so commands without arguments need no
            // args key.
            ReadableArray args = (ReadableArray) JsSide.convert(ReadableArray.class, step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args"));
            Map<String, Integer> commands = manager.getCommandsMap();
            // Managers that map command names to integer ids get the id overload; otherwise the
            // name itself goes to the String overload of receiveCommand.
            if (commands != null && commands.containsKey(name)) {
                manager.receiveCommand(views.get(tag), commands.get(name), args);
            } else {
                manager.receiveCommand(views.get(tag), name, args);
            }
        } else if (step.has("call")) {
            // call is Module.method split on the dot: a value with no dot throws
            // ArrayIndexOutOfBoundsException, and anything after a second dot is ignored.
            String[] call = step.getString("call").split("\\.");
            js.call(call[0], call[1], step.optJSONArray("args") == null ? "[]" : step.getJSONArray("args").toString());
        } else if (step.has("connect")) {
            connect(step.getString("connect"));
        } else if (step.has("disconnect")) {
            disconnect(step.getString("disconnect"));
        } else if (step.has("key")) {
            key(step);
        } else if (step.has("motion")) {
            motion(step);
        } else if (step.has("scroll")) {
            // Sets the view's own scroll offset directly, without any touch input; a missing x or
            // y counts as 0.
            views.get(step.getInt("scroll")).scrollTo(step.optInt("x"), step.optInt("y"));
        } else if (step.has("drag")) {
            drag(step.getJSONArray("drag"));
        } else if (step.has("commitContent")) {
            commitContent(step.getInt("commitContent"), step.getString("uri"), step.optString("mimeType", "image/gif"));
        } else if (step.has("webAppClient")) {
            webAppClient(step);
        } else if (step.has("navigate")) {
            navigate((WebView) views.get(step.getInt("navigate")), step);
        } else if (step.has("page")) {
            page((WebView) views.get(step.getInt("page")));
        } else if (step.has("postMessage")) {
            // The page calls an object the app gave it: window.OBJECT.postMessage(data).
            Object object = shadowOf((WebView) views.get(step.getInt("postMessage"))).getJavascriptInterface(step.getString("object"));
            // setAccessible lets the reflective call reach postMessage even when the interface
            // object's class is not public.
            java.lang.reflect.Method post = object.getClass().getMethod("postMessage", String.class);
            post.setAccessible(true);
            post.invoke(object, step.getString("data"));
        } else if (step.has("cookie")) {
            // A server's Set-Cookie for the url.
            CookieManager.getInstance().setCookie(step.getString("cookie"), step.getString("value"));
        } else if (step.has("cookies")) {
            // getCookie returns what the cookie manager holds for that url, or null when it holds
            // nothing, and that value is printed as it is.
            js.out.add("COOKIES " + step.getString("cookies") + " " + CookieManager.getInstance().getCookie(step.getString("cookies")));
        } else if (step.has("pushServer")) {
            // The push server stand-in on this machine, whose certificate the device trusts.
            pushServer = new PushServer(line -> js.out.add(line));
            // start takes the port from the step and returns the url that is logged below.
            String url = pushServer.start(step.getInt("pushServer"));
            // Trusted before the step ends, so HTTPS requests the app makes in later steps can
            // complete their TLS handshake with this server.
            trust(pushServer.certificate);
            js.out.add("PUSH SERVER " + url);
        } else if (step.has("pushSend")) {
            // pushServer must have been started by an earlier pushServer step; otherwise the field
            // is null and this throws NullPointerException.
            pushServer.send(step.getString("pushSend"));
        } else if (step.has("pushAddressError")) {
            // pushAddressError is a two-element array, an integer then a string, passed to
            // answerAddress in that order.
            pushServer.answerAddress(step.getJSONArray("pushAddressError").getInt(0), step.getJSONArray("pushAddressError").getString(1));
        } else if (step.has("signInServer")) {
            // The sign-in server stand-in on this machine, whose certificate the device trusts.
            signInServer = new SignInServer(line -> js.out.add(line));
            String url = signInServer.start(step.getInt("signInServer"));
            trust(signInServer.certificate);
            js.out.add("SIGN-IN SERVER " + url);
        } else if (step.has("webContent")) {
            // The web content server stand-in on this machine (plain HTTP).
            js.out.add("WEB CONTENT SERVER " + new webcontent.WebContentServer(line -> js.out.add(line)).start(step.getInt("webContent")));
        } else if (step.has("pushStop")) {
            // Same precondition as pushSend: an earlier pushServer step must have set the field.
            pushServer.shutdown();
        } else if (step.has("accessToken")) {
            // What the native sign-in side holds, which the push-cluster library's stand-in answers with.
            System.setProperty("push_cluster.access_token", step.getString("accessToken"));
        } else if (step.has("marker")) {
            // React Native's marker, as it logs it when the JavaScript side gets that far (CONTENT_APPEARED: first render).
            com.facebook.react.bridge.ReactMarker.logMarker(com.facebook.react.bridge.ReactMarkerConstants.valueOf(step.getString("marker")));
        } else if (step.has("broadcast")) {
            // An app's broadcast (the sign-in app's account broadcasts carry its callerUid; Play services' push of a high-priority
            // message has FLAG_RECEIVER_FOREGROUND), to the registered receivers.
            activity.sendBroadcast(Start.putExtras(new Intent(step.getString("broadcast")), step.optJSONObject("extras"))
                    .addFlags(Integer.decode(step.optString("flags", "0"))));
            // flags goes through Integer.decode, so hex such as 0x10000000 works and an absent
            // value adds no flag. Running the main looper here delivers the broadcast to its
            // receivers within this step.
            ShadowLooper.idleMainLooper();
        } else if (step.has("back")) {
            activity.onBackPressed();
        } else if (step.has("tree")) {
            // Prints downward from the given tag; the two-space indent is what makes print write
            // its VIEWS heading.
            print(views.get(step.getInt("tree")), "  ");
        } else if (step.has("wait")) {
            // Background work runs in real time, the main looper's clock is moved on with it.
            for (long ms = 0; ms < step.getLong("wait"); ms += 50) {
                // The wait rounds up to 50 ms slices: a wait of 120 runs three slices, so 150 ms
                // of sleep and 150 ms of main-looper time.
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
        } else if (step.has("handler")) {
            // Another app on the device that handles the intent (a calendar, a browser).
            ResolveInfo info = new ResolveInfo();
            // Only the package and a class name of the package plus .Handler are set. Resolution
            // is registered for an intent with this action and, when given, this data and type, so
            // the app's query must match them.
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = step.getString("handler");
            info.activityInfo.name = step.getString("handler") + ".Handler";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(step.getString("action"))
                    .setDataAndType(step.has("data") ? Uri.parse(step.getString("data")) : null, step.optString("type", null)), info);
        } else if (step.has("audioDevice")) {
            // connected defaults to true, so an audioDevice step with no connected key plugs the
            // device in.
            audioDevice(step.getString("audioDevice"), step.optBoolean("connected", true));
        } else if (step.has("audioFocus")) {
            // Another app takes the audio focus (LOSS_TRANSIENT, LOSS ...): Android tells the last request's listener.
            AudioFocusRequest request = shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest;
            // AUDIOFOCUS_ plus the given name is read as a static field of AudioManager, so
            // LOSS_TRANSIENT gives AUDIOFOCUS_LOSS_TRANSIENT; an unknown name throws
            // NoSuchFieldException.
            request.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.class.getField("AUDIOFOCUS_" + step.getString("audioFocus")).getInt(null));
        } else if (step.has("drop")) {
            // React Native removes view N from its parent, which takes its surfaces out of the window (Android destroys
            // them), then its manager drops it.
            View view = views.remove(step.getInt("drop"));
            ((ViewGroup) view.getParent()).removeView(view);
            // The tag has already left views, so a later step that uses it finds null. Surfaces
            // are reported destroyed after the view leaves its parent and before its manager's
            // onDropViewInstance.
            Start.surfacesDestroyed(view);
            managerOf.remove(step.getInt("drop")).onDropViewInstance(view);
        } else if (step.has("systemBars")) {
            // What the window asks of the system bars (Android shows or hides them accordingly).
            android.view.WindowInsetsController bars = activity.getWindow().getInsetsController();
            // Called reflectively; shown is true when any system bar type is in the requested
            // visible mask.
            int visible = ReflectionHelpers.callInstanceMethod(bars, "getRequestedVisibleTypes");
            js.out.add("SYSTEM BARS shown=" + ((visible & android.view.WindowInsets.Type.systemBars()) != 0) + " behavior=" + bars.getSystemBarsBehavior());
        } else if (step.has("notifications")) {
            // One NOTIFICATION line per active notification, with title and text read from the
            // standard android.title and android.text extras.
            for (android.service.notification.StatusBarNotification n : activity.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
                android.os.Bundle extras = n.getNotification().extras;
                js.out.add("NOTIFICATION " + n.getId() + " channel=" + n.getNotification().getChannelId() + " title=" + extras.getCharSequence("android.title")
                        + " text=" + extras.getCharSequence("android.text") + " ongoing=" + n.isOngoing());
            }
        } else if (step.has("decoder")) {
            decoder(step);
        } else if (step.has("frames")) {
            // The code is set before frames start, so the frames produced next use it.
            HostCamera.code = step.optString("code");
            Start.camera(activity, step.getInt("frames"), js.out::add);
        } else if (step.has("grant")) {
            // The user allows a permission the app asks for (android.permission.NAME), one that the manifest declares.
            String permission = "android.permission." + step.getString("grant");
            // Even when the grant is refused, a pending unanswered request that lists the
            // permission is still answered below, reporting that permission's current state.
            if (!TestMainApplication.grant(activity, permission)) {
                js.out.add("GRANT " + step.getString("grant") + " refused: the manifest does not declare it");
            }
            // A request for several permissions is answered on the first grant that matches it, so
            // its other permissions show as denied unless they were granted before that grant.
            if (permissionRequest != null && !permissionAnswered && Arrays.asList(permissionRequest.requestedPermissions).contains(permission)) {
                answerPermissions();
            }
        } else if (step.has("audio")) {
            AudioManager audio = activity.getSystemService(AudioManager.class);
            StringBuilder devices = new StringBuilder();
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_ALL)) {
                devices.append(" ").append(d.getId()).append(d.isSource() ? ":in:" : ":out:").append(d.getType());
            }
            // Each device prints as id, then in or out by whether it is a source, then its numeric
            // type.
            js.out.add("AUDIO mode=" + audio.getMode() + " speakerphone=" + audio.isSpeakerphoneOn() + " bluetoothSco=" + audio.isBluetoothScoOn() + " devices" + devices);
        } else if (step.has("nativeNotification")) {
            // Calls the native function and logs whether it returned true.
            js.out.add("POSTED " + postNativeNotification(step.getString("nativeNotification")));
        } else if (step.has("tapNotification")) {
            tapNotification(step.getInt("tapNotification"));
        } else if (step.has("activityResult")) {
            // What the started app answers, handed to React Native's activity listeners.
            js.onActivityResult(activity, step.getInt("requestCode"), step.getInt("activityResult"), null);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // After every step, the JavaScript work the step queued runs, then start is reported, then
        // a new permission request is logged, so a request the step caused appears in that same
        // step's output.
        js.idle();
        js.reportStarted();
        // Requests are compared by identity: a new request object counts as new even for the same
        // permissions, and it resets permissionAnswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != permissionRequest) {
            permissionRequest = request;
            permissionAnswered = false;
            js.out.add("PERMISSION REQUEST " + request.requestCode + " " + Arrays.toString(request.requestedPermissions));
        }
    }

    /**
     * The system's permission screen, over the app's screen while it asks, hands back the user's answer: each
     * permission's state. The screen pauses, gets the result as Android delivers it (the activity's dispatch of the
     * permission screen's result, which also ends its request in progress) and resumes, as on a device.
     */
    private void answerPermissions() {
        // Marked answered before the result is delivered, so the flag is already set while the
        // activity handles the result.
        permissionAnswered = true;
        String[] permissions = permissionRequest.requestedPermissions;
        // Each result is the current checkSelfPermission state of the requested permission at the
        // same index, so a permission never granted is reported as PERMISSION_DENIED (-1).
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = activity.checkSelfPermission(permissions[i]);
        }
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause, then the result, then resume is the order a returning system dialog gives the
        // activity, so code that rechecks permissions in onResume sees the new state.
        instrumentation.callActivityOnPause(activity);
        // The who prefix marks this as a permission answer, so Activity routes it to
        // onRequestPermissionsResult rather than to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", permissionRequest.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        instrumentation.callActivityOnResume(activity);
        js.out.add("PERMISSION ANSWER " + permissionRequest.requestCode + " " + Arrays.toString(results));
    }

    /**
     * The view is created through its manager so that its initial props are applied, then recorded
     * with its manager under the tag before it is attached.
     */
    private void create(JSONObject step) throws Exception {
        String name = step.getString("view");
        ViewManager manager = managers.get(name);
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + name);
        }
        // tag is required; reusing a tag replaces that tag's entries in both maps.
        int tag = step.getInt("tag");
        ReadableMap props = (ReadableMap) JsSide.convert(ReadableMap.class, step.optJSONObject("props") == null ? new JSONObject() : step.getJSONObject("props"));
        View view = manager.createView(tag, context, new ReactStylesDiffMap(props), null, null);
        views.put(tag, view);
        managerOf.put(tag, manager);
        // With no parent key the view goes under the root, tag 1, which has no manager, so it is
        // added by a plain addView at the end.
        int parentTag = step.optInt("parent", 1);
        ViewGroup parent = (ViewGroup) views.get(parentTag);
        ViewManager parentManager = managerOf.get(parentTag);
        // A ViewGroupManager parent adds the child at its current child count through its own
        // addView, as React Native's UI manager does.
        if (parentManager instanceof ViewGroupManager) {
            ((ViewGroupManager) parentManager).addView(parent, view, parent.getChildCount());
        } else {
            parent.addView(view);
        }
        JSONArray layout = step.optJSONArray("layout");
        if (layout != null) {
            // As React Native's UI manager applies Yoga's layout: x, y, width, height in pixels.
            int x = layout.getInt(0), y = layout.getInt(1), w = layout.getInt(2), h = layout.getInt(3);
            // EXACTLY specs fix the measured size to the given width and height, and then layout
            // places the view: [10, 20, 100, 50] spans left 10, top 20, right 110, bottom 70,
            // relative to its parent.
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(x, y, x + w, y + h);
        }
    }

    /** A gamepad joins Android's input devices, and Android tells the registered listeners. */
    private void connect(String name) throws Exception {
        // Ids start at 100 and grow with the number of pads currently connected: the first pad
        // gets 100, a second gets 101.
        int id = 100 + devices.size();
        devices.put(name, id);
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD).build();
        // The device is added to the input manager before the listeners are told, so a listener
        // that looks the id up finds it.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(device);
        for (InputManager.InputDeviceListener listener : deviceListeners()) {
            listener.onInputDeviceAdded(id);
        }
    }

    private void disconnect(String name) throws Exception {
        // An unknown name gives null here, which fails with NullPointerException when it is
        // unboxed to int.
        int id = devices.remove(name);
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(id);
        for (InputManager.InputDeviceListener listener : deviceListeners()) {
            listener.onInputDeviceRemoved(id);
        }
    }

    /**
     * Reads the registered listeners from InputManagerGlobal's private list and unwraps each
     * delegate's mListener field, so they can be called directly; this depends on those private
     * field names.
     */
    private static List<InputManager.InputDeviceListener> deviceListeners() throws Exception {
        Field field = InputManagerGlobal.class.getDeclaredField("mInputDeviceListeners");
        field.setAccessible(true);
        // A fresh list is returned, so a listener that unregisters while it is being called does
        // not disturb the loops in connect and disconnect.
        List<InputManager.InputDeviceListener> listeners = new java.util.ArrayList<>();
        for (Object delegate : (List<?>) field.get(InputManagerGlobal.getInstance())) {
            Field listener = delegate.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            listeners.add((InputManager.InputDeviceListener) listener.get(delegate));
        }
        return listeners;
    }

    /** A key press (down then up, or "action": "down"/"up") from "device": a connected gamepad's name, or "keyboard". */
    private void key(JSONObject step) throws Exception {
        // The name is prefixed with KEYCODE_, so BUTTON_A gives KEYCODE_BUTTON_A.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + step.getString("key"));
        String device = step.optString("device", "keyboard");
        // Any device name not in devices, including the default keyboard, is sent as a keyboard
        // source.
        boolean gamepad = devices.containsKey(device);
        int source = gamepad ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
        int deviceId = gamepad ? devices.get(device) : KeyEvent.KEYCODE_UNKNOWN;
        String action = step.optString("action", "press");
        // Down and up share one uptime for both their down time and event time, so the press reads
        // as instantaneous, with no repeat.
        long now = SystemClock.uptimeMillis();
        for (int a : action.equals("down") ? new int[]{KeyEvent.ACTION_DOWN} : action.equals("up") ? new int[]{KeyEvent.ACTION_UP}
                : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(now, now, a, code, 0, 0, deviceId, 0, 0, source);
            // With target, the event goes to that view's dispatchKeyEvent and skips the activity;
            // without it, the activity dispatches through its window to the focused view.
            boolean taken = step.has("target") ? views.get(step.getInt("target")).dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
            // A press's down and up come before anything the down posted runs, as a quick press's do on a device.
            js.out.add("KEY " + step.getString("key") + (a == KeyEvent.ACTION_DOWN ? " down" : " up") + " from " + device + " taken=" + taken);
        }
    }

    /** Stick or hat motion from a connected gamepad: "motion": {"AXIS_X": 1.0, ...}. */
    private void motion(JSONObject step) throws Exception {
        JSONObject axes = step.getJSONObject("motion");
        // A single pointer with id 0 carries every axis, and axis names go through
        // MotionEvent.axisFromString, so AXIS_HAT_X and AXIS_RZ both work.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (java.util.Iterator<String> it = axes.keys(); it.hasNext(); ) {
            String axis = it.next();
            coords.setAxisValue(MotionEvent.axisFromString(axis), (float) axes.getDouble(axis));
        }
        long now = SystemClock.uptimeMillis();
        // The device id comes from devices, so the gamepad must be connected first; otherwise the
        // unboxed null throws NullPointerException.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, devices.get(step.getString("device")), 0, InputDevice.SOURCE_JOYSTICK, 0);
        // As in key: a target view takes the event directly, otherwise the activity dispatches it.
        boolean taken = step.has("target") ? views.get(step.getInt("target")).dispatchGenericMotionEvent(event) : activity.dispatchGenericMotionEvent(event);
        js.out.add("MOTION " + axes + " taken=" + taken);
    }

    /** Android's drag and drop of what the last startDragAndDrop carried, along the points (window pixels). */
    private void drag(JSONArray points) throws Exception {
        // Clip data is recorded only for a drag the app started with startDragAndDrop; without
        // one, no drag events are sent.
        android.content.ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        if (clip == null) {
            js.out.add("DRAG none started");
            return;
        }
        ClipDescription description = clip.getDescription();
        View decor = activity.getWindow().getDecorView();
        // Events go to the decor view, which routes them down the hierarchy: one start, one
        // location per point, a drop at the last point, then an end that carries the drop's
        // result.
        decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(description).build());
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = points.getJSONArray(i);
            decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
                    .setX(point.getInt(0)).setY(point.getInt(1)).setClipDescription(description).build());
        }
        // An empty points array makes this index -1, which throws, after the start and before any
        // drop.
        JSONArray last = points.getJSONArray(points.length() - 1);
        // Only the drop event carries the clip data itself; the others carry just its description.
        boolean dropped = decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(last.getInt(0)).setY(last.getInt(1)).setClipDescription(description).setClipData(clip).build());
        decor.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(dropped).build());
        // Cleared so that a later drag step does not replay this clip.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        js.out.add("DRAG dropped=" + dropped);
    }

    /** What a keyboard does to insert an image (a GIF) into the focused text input. */
    private void commitContent(int tag, String uri, String mimeType) {
        TextView input = (TextView) views.get(tag);
        EditorInfo editorInfo = new EditorInfo();
        // The input builds its connection and fills editorInfo, whose accepted MIME types
        // commitContent checks; a null connection counts as not taken.
        InputConnection connection = input.onCreateInputConnection(editorInfo);
        boolean taken = connection != null && InputConnectionCompat.commitContent(connection, editorInfo,
                new InputContentInfoCompat(Uri.parse(uri), new ClipDescription("gif", new String[]{mimeType}), null), 0, null);
        js.out.add("COMMIT " + uri + " taken=" + taken);
    }

    /** The device trusts the certificates of the server stand-ins started so far. */
    private void trust(HeldCertificate certificate) throws Exception {
        // Both the default SSL context and the HttpsURLConnection socket factory are replaced,
        // since clients may take either default.
        trusted.addTrustedCertificate(certificate.certificate());
        HandshakeCertificates trust = trusted.build();
        SSLContext.setDefault(trust.sslContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory());
    }

    /** The browser engine's part of a navigation: it asks the web view's client, and unless the client takes the url, loads the page. */
    private void navigate(WebView view, JSONObject step) throws Exception {
        String url = step.getString("url");
        WebViewClient client = view.getWebViewClient();
        // The client is asked first, so a client that takes the url stops everything: no history
        // entry and no page callbacks.
        boolean overridden = client.shouldOverrideUrlLoading(view, url);
        js.out.add("NAVIGATE " + url + " overridden=" + overridden);
        if (overridden) {
            return;
        }
        HostWebView engine = (HostWebView) Shadow.extract(view);
        // History and title are set on the engine shadow before the callbacks, so a client that
        // reads canGoBack or the title during them sees the new page.
        engine.pushEntryToHistory(url);
        engine.title = step.optString("title", null);
        // progress is 10 during onPageStarted and 100 during onPageFinished, so getProgress read
        // in either callback shows loading and then done.
        engine.progress = 10;
        client.onPageStarted(view, url, null);
        if (engine.title != null) {
            view.getWebChromeClient().onReceivedTitle(view, engine.title);
        }
        if (step.has("error")) {
            // error is [code, description]; it arrives after onPageStarted and before
            // onPageFinished, and the page still finishes.
            client.onReceivedError(view, step.getJSONArray("error").getInt(0), step.getJSONArray("error").getString(1), url);
        }
        engine.progress = 100;
        client.onPageFinished(view, url);
    }

    /**
     * A web view with the older Landspeeder web view's client (that view is out of the build: it needs the older app's
     * MainActivity); the host plays the view's part: its events go to JavaScript, its outbound links open outside.
     */
    private void webAppClient(JSONObject step) throws Exception {
        // Built directly rather than through a manager, so it has no managerOf entry: update,
        // command and drop steps cannot address it, but navigate, page and postMessage can.
        WebView view = new WebView(activity);
        view.setId(step.getInt("webAppClient"));
        WebViewEventEmitter emitter = new WebViewEventEmitter();
        // The emitter's dispatcher reuses this host's dispatcher, so the client's events reach
        // JavaScript the same way view events do.
        emitter.setEventDispatcher(new WebViewEventDispatcher(context) {
            @Override
            public void dispatchEvent(Event event) {
                dispatcher().dispatchEvent(event);
            }
        });
        emitter.setActive(true);
        LandspeederWebViewClient client = new LandspeederWebViewClient(emitter) {
            @Override
            public boolean onOutboundUri(WebView webView, Uri uri) {
                // ExternalUrlOpener opens the link; if no app handles it, the exception is
                // swallowed, and true is returned either way so the web view never loads the
                // outbound uri.
                try {
                    ExternalUrlOpener.open(webView.getContext(), uri, false);
                } catch (android.content.ActivityNotFoundException e) {
                    // discard
                }
                return true;
            }
        };
        // Absent lists become empty sets, so every register call receives a set and never null.
        java.util.Set<Integer> scopes = new java.util.HashSet<>();
        JSONArray list = step.optJSONArray("scopes");
        for (int i = 0; list != null && i < list.length(); i++) {
            scopes.add(list.getInt(i));
        }
        client.registerWebAppHandlers(scopes);
        client.registerIgnoreUrlPatterns(strings(step.optJSONArray("ignore")));
        client.registerWhitelistUrlPatterns(strings(step.optJSONArray("whitelist")));
        client.registerBlacklistUrlPatterns(strings(step.optJSONArray("blacklist")));
        view.setWebViewClient(client);
        ((ViewGroup) views.get(1)).addView(view);
        // Kept under its id as a tag, inside the root group, so later steps find it.
        views.put(view.getId(), view);
    }

    /**
     * A null list gives an empty set, and duplicate strings collapse into one.
     */
    private static java.util.Set<String> strings(JSONArray list) throws Exception {
        java.util.Set<String> set = new java.util.HashSet<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            set.add(list.getString(i));
        }
        return set;
    }

    /** What the web view last loaded and how, and the window's secure flag. */
    private void page(WebView view) {
        // Reports the engine shadow's last loads: the headers of the last loadUrl, the post url
        // and body when something was posted, and the HTML of the loadData calls.
        HostWebView engine = (HostWebView) Shadow.extract(view);
        // This local shadows the js field, hence this.js for the transcript below.
        String js = engine.getLastEvaluatedJavascript();
        // Scripts longer than 160 characters are cut to their first 160 plus "...", so a
        // 500-character script prints 160 of them.
        this.js.out.add("PAGE url=" + view.getUrl() + " headers=" + engine.getLastAdditionalHttpHeaders()
                + (engine.postUrl != null ? " post=" + engine.postUrl + " body=" + new String(engine.postData) : "")
                + (engine.getLastLoadDataWithBaseURL() != null ? " baseUrl=" + engine.getLastLoadDataWithBaseURL().baseUrl
                        + " html=" + engine.getLastLoadDataWithBaseURL().data : "")
                + (engine.getLastLoadData() != null ? " html=" + engine.getLastLoadData().data : "")
                + " canGoBack=" + view.canGoBack() + " userAgent=\"" + view.getSettings().getUserAgentString() + "\""
                + " secure=" + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
                + (js != null ? " lastScript=" + (js.length() > 160 ? js.substring(0, 160) + "..." : js) : ""));
    }

    /** The notification service's part (stubs/native/miranda_notification.c): hands a notification to the app's library. */
    private static native boolean postNativeNotification(String json);

    /** The phone's built-in earpiece, speaker, microphone and Bluetooth, which Robolectric's audio manager leaves out. */
    static void builtInAudioDevices(android.content.Context context) {
        // Added without notifying device callbacks, so these devices are simply present from the
        // start.
        ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));
        audio.addOutputDevice(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "BUILTIN_EARPIECE", false), false);
        audio.addOutputDevice(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "BUILTIN_SPEAKER", false), false);
        // The microphone is a source, so audioDevice gives it the source role and an input type
        // code.
        audio.addInputDevice(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, "BUILTIN_MIC", true), false);
        // Its Bluetooth headset profile service, which Robolectric's adapter connects to no one.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, (BluetoothProfile)
                Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(), new Class<?>[]{BluetoothProfile.class}, (proxy, m, a) -> null));
    }

    /** An audio device of the type (AudioDeviceInfo.TYPE_NAME) with its own id, named NAME. */
    private static AudioDeviceInfo audioDevice(int type, String name, boolean source) {
        // The builder sets only the type; the id, role, name and, for inputs, the internal type
        // are written into the device's port by reflection.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        // Ids come from one static counter that is incremented first: if these are the first
        // devices made, the earpiece gets 1, the speaker 2 and the microphone 3.
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", ++audioDeviceIds);
        ReflectionHelpers.setField(port, "mRole", source ? AudioPort.ROLE_SOURCE : AudioPort.ROLE_SINK);
        if (source) {
            // The builder gives every type its output device code; an input has its own.
            ReflectionHelpers.setField(port, "mType", (int) ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
                    "convertDeviceTypeToInternalInputDevice", ReflectionHelpers.ClassParameter.from(int.class, type)));
        }
        ReflectionHelpers.setField(port, "mName", name);
        return device;
    }

    /**
     * Static, so it is shared by every host in the JVM and never reset.
     */
    private static int audioDeviceIds;

    /**
     * A wired headset (WIRED_HEADSET: microphone and output) or a Bluetooth A2DP headset (BLUETOOTH_A2DP) is
     * connected or disconnected: Android's device list changes and it sends the broadcast (HEADSET_PLUG,
     * A2DP's CONNECTION_STATE_CHANGED) to the registered receivers.
     */
    private void audioDevice(String name, boolean connected) throws Exception {
        // TYPE_ plus the name is read as a field, so WIRED_HEADSET gives TYPE_WIRED_HEADSET; an
        // unknown name throws NoSuchFieldException.
        int type = AudioDeviceInfo.class.getField("TYPE_" + name).getInt(null);
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        // On disconnect, every device of that type is removed, input and output alike. On connect
        // nothing is removed first, so connecting twice lists the device twice, with new ids.
        for (AudioDeviceInfo d : activity.getSystemService(AudioManager.class).getDevices(AudioManager.GET_DEVICES_ALL)) {
            if (!connected && d.getType() == type) {
                if (d.isSource()) audio.removeInputDevice(d, false); else audio.removeOutputDevice(d, false);
            }
        }
        if (connected) {
            // Only a wired headset adds a microphone; any other type adds an output only.
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                audio.addInputDevice(audioDevice(type, name, true), false);
            }
            audio.addOutputDevice(audioDevice(type, name, false), false);
        }
        Intent intent = type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                ? new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", connected ? 1 : 0)
                : new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE,
                        connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        // Every type other than a wired headset sends the A2DP broadcast, with STATE_CONNECTED or
        // STATE_DISCONNECTED.
        activity.sendBroadcast(intent);
        // The receivers' selection runs on the main thread; its retries wait for the list in real time.
        ShadowLooper.idleMainLooper();
        // The recorded broadcast intents are cleared after delivery, so later checks of sent
        // broadcasts do not include this one.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
    }

    /**
     * The device's decoder of a MIME type for sizes up to width x height, with the frame rates (low, high) its maker
     * measured at each size ("frameRates": {"1920x1080": [60, 120], ...}), as Android reads them from the device.
     */
    private void decoder(JSONObject step) throws Exception {
        // The format's width and height become the largest size the decoder reports it supports.
        android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat(step.getString("decoder"), step.getInt("width"), step.getInt("height"));
        // An H.264 decoder of a phone: high profile, level 5.2.
        android.media.MediaCodecInfo.CodecProfileLevel level = new android.media.MediaCodecInfo.CodecProfileLevel();
        level.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        android.media.MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[]{level})
                .setColorFormats(new int[]{android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
        // Each key is WIDTHxHEIGHT, read by Size.parseSize, and each value is a [low, high] range;
        // a malformed key throws NumberFormatException.
        Map<android.util.Size, android.util.Range<Long>> measured = new HashMap<>();
        JSONObject rates = step.getJSONObject("frameRates");
        for (java.util.Iterator<String> sizes = rates.keys(); sizes.hasNext(); ) {
            String size = sizes.next();
            measured.put(android.util.Size.parseSize(size), android.util.Range.create(rates.getJSONArray(size).getLong(0), rates.getJSONArray(size).getLong(1)));
        }
        // Written into the video capabilities' private field, the map Android fills from the
        // device's measured data and consults in getAchievableFrameRatesFor.
        ReflectionHelpers.setField(capabilities.getVideoCapabilities(), "mMeasuredFrameRates", measured);
        // The name is device., then the MIME type with slashes as dots, then .decoder, so
        // video/avc gives device.video.avc.decoder; each step adds another codec.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device." + step.getString("decoder").replace('/', '.') + ".decoder")
                .setIsEncoder(false).setCapabilities(capabilities).build());
    }

    /** The user taps the app's notification of that id: its PendingIntent starts the activity, which, running as singleTask, gets it as a new intent. */
    private void tapNotification(int id) throws Exception {
        android.app.NotificationManager manager = activity.getSystemService(android.app.NotificationManager.class);
        android.app.Notification notification = shadowOf(manager).getNotification(id);
        // An id that was never posted is logged, and nothing is started.
        if (notification == null) {
            js.out.add("NOTIFICATION " + id + " not shown");
            return;
        }
        // Sending the content intent records the start, and getNextStartedActivity then takes that
        // intent off the recorded list.
        notification.contentIntent.send();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        js.out.add("STARTED activity " + intent);
        // Only an intent for this same activity class is delivered as a new intent; an intent for
        // any other component is only logged.
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getClass().getName())) {
            // onNewIntent is protected, hence the reflective call.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            // React Native's instance (absent here) hands the new intent to the modules' activity listeners.
            js.onNewIntent(activity, intent);
        }
    }

    /** The screen's React views as a tree: tag, class, bounds in the window, and alpha where not 1. */
    public void print(View view, String indent) {
        // The call at two spaces adds the heading, and each level adds two more spaces, so a
        // grandchild prints at six.
        if (indent.equals("  ")) {
            js.out.add("VIEWS");
        }
        int[] xy = new int[2];
        // Position is in window coordinates while width and height are the view's own, so a
        // child's numbers already include its parents' offsets.
        view.getLocationInWindow(xy);
        js.out.add(indent + view.getId() + " " + view.getClass().getSimpleName()
                + " [" + xy[0] + "," + xy[1] + " " + view.getWidth() + "x" + view.getHeight() + "]"
                + (view.getAlpha() != 1f ? " alpha=" + view.getAlpha() : "")
                + (view.getScrollY() != 0 || view.getScrollX() != 0 ? " scroll=" + view.getScrollX() + "," + view.getScrollY() : "")
                + (view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
