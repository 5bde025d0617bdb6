/*
 * Runs the app under Robolectric as a command, not as a test: system properties pick one mode, and
 * every mode prints a line-by-line transcript to standard output. The views, module and dispatch
 * modes return early. Otherwise the launch intent's component class picks the path: a content
 * provider is queried, a screen and the screens it starts are driven (optionally by -Dpage or
 * -Dsteps), a service is started or invoked, and anything else is broadcast. Static state is
 * shared across the helpers: SURFACES links camera() with surfacesDestroyed(), BOUND and RUNNING
 * are filled by bindConnectService() and read by startService() and session(), and signInServer
 * and session are set by dispatch() before page() can serve a step from them. Each step is
 * followed by idling the main looper, so work the app posted runs before the next output is read.
 */
package com.draratro.sie.metropolis;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (build/start.sh): Robolectric creates the app from the manifest, then starts
 * one component as Android would: the launcher activity, or -Dcomponent with -Daction, -Ddata, -Dmimetype,
 * -Dflags and -Dextras=key=value,... (launchIntent; the module and view modes launch the launcher with it where given). It prints the screen's view tree (ids and texts). With -Dmodule, -Dmethod
 * and -Dargs (a JSON array) it calls a native module as JavaScript would, on the launched screen,
 * and prints its constants and what comes back. With -Dviews (a JSON array of steps, see ViewHost) it
 * creates React views on the launched screen and drives them, and prints the events and the views. Not a test: surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class Start {
    /**
     * Entry point, with the modes checked in a fixed order: views, module and dispatch return
     * before any launch intent is built. The remaining paths set up servers, preferences and
     * qualifiers first, so a screen created later already sees them. They end by draining the
     * services the app asked to start.
     */
    @Test
    public void start() throws Exception {
        // Every property is read with an empty default, so an unset property and an empty one mean
        // the same: the option is off.
        Context app = RuntimeEnvironment.getApplication();
        // Adobe Mobile's debug log (its config file has no key for it): a run shows what was tracked.
        com.adobe.mobile.Config.setDebugLogging(true);
        // --topjson 1: the web content stand-in answers the older app's top-JSON host (this machine) over TLS from the start.
        if (!System.getProperty("topjson", "").isEmpty()) {
            // The URL comes from TestMainApplication, and only its host name is passed to startTls
            // together with TestMainApplication.DEVICE_CA.
            String url = TestMainApplication.topJsonUrl(app);
            new webcontent.WebContentServer(System.out::println).startTls(Uri.parse(url).getHost(), TestMainApplication.DEVICE_CA);
            System.out.println("WEB CONTENT SERVER " + url);
        }
        // Views mode always creates TopActivity, whatever -Dcomponent says; launchedBy returns
        // null when no intent option is given, and Robolectric then builds its default intent.
        if (!System.getProperty("views", "").isEmpty()) {
            Activity activity = Robolectric.buildActivity(com.alvilia.psxandroid.activity.TopActivity.class, launchedBy(app)).setup().get();
            JsSide js = new JsSide(app, activity);
            ViewHost host = new ViewHost(js, activity);
            // Idling first and then clearing js.out throws away whatever the screen's creation
            // produced, so the printed lines come only from the -Dviews steps.
            js.idle();
            js.out.clear();
            host.run(System.getProperty("views"));
            host.print(host.view(1), "  ");
            js.out.forEach(System.out::println);
            return;
        }
        if (!System.getProperty("module", "").isEmpty()) {
            // Module mode launches the same TopActivity as views mode, and the module is looked up
            // by the name given in -Dmodule.
            Activity activity = Robolectric.buildActivity(com.alvilia.psxandroid.activity.TopActivity.class, launchedBy(app)).setup().get();
            JsSide js = new JsSide(app, activity);
            // The module is cast to BaseJavaModule to read its constants; a module of another type
            // fails here with a ClassCastException before any call is made.
            System.out.println("CONSTANTS " + ((com.facebook.react.bridge.BaseJavaModule) js.module(System.getProperty("module"))).getConstants());
            // Without -Dmethod the run prints only the constants.
            if (System.getProperty("method", "").isEmpty()) {
                return;
            }
            // -Dargs defaults to an empty JSON array, so a method with no arguments needs only
            // -Dmethod.
            js.call(System.getProperty("module"), System.getProperty("method"), System.getProperty("args", "[]"));
            // Modules that answer from a background thread are given up to two seconds.
            for (int i = 0; i < 40 && js.out.stream().noneMatch(l -> l.matches("(RESOLVE|REJECT|CALLBACK|EVENT) .*")); i++) {
                js.idle();
                Thread.sleep(50);
            }
            // One more idle after the loop lets messages posted by the answer itself run before
            // the transcript is printed.
            js.idle();
            js.out.forEach(System.out::println);
            if (js.out.stream().noneMatch(l -> l.matches("(RESOLVE|REJECT|CALLBACK) .*"))) {
                System.out.println("NO ANSWER within two seconds");
            }
            return;
        }
        if (!System.getProperty("dispatch", "").isEmpty()) {
            dispatch(app);
            return;
        }
        // The package manager is fetched once and serves both the package installs below and the
        // resolution of implicit service intents at the end.
        PackageManager pm = app.getPackageManager();
        Intent intent = launchIntent(app);
        // The component's class decides the path: ContentProvider, then Activity, then Service
        // (invoked or started), and anything else is treated as a broadcast receiver.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (android.content.ContentProvider.class.isAssignableFrom(type)) {
            provider(app, intent);
            return;
        }
        System.out.println("START " + intent);
        // The web content server stand-in, which the app's top-JSON setting then points at.
        if (!System.getProperty("webcontent", "").isEmpty()) {
            // Each comma-separated option is split at its first '='. Math.max keeps a piece
            // without '=' from failing: its key becomes empty and it matches none of the names.
            // For example, "minApp=2,version=5" sets minAppVersion to "2" and webVersion to "5".
            webcontent.WebContentServer server = new webcontent.WebContentServer(System.out::println);
            for (String value : System.getProperty("webcontent").split(",")) {
                String key = value.substring(0, Math.max(0, value.indexOf('=')));
                String v = value.substring(value.indexOf('=') + 1);
                if (key.equals("minApp")) {
                    server.minAppVersion = v;
                } else if (key.equals("minSystem")) {
                    server.minSystemVersion = v;
                } else if (key.equals("version")) {
                    server.webVersion = v;
                } else if (key.equals("unavailable")) {
                    server.unavailable = v;
                }
            }
            // The URL start returns is written as TOP_JSON_URL with commit(), which writes
            // synchronously, so the preference is in place before any screen reads it.
            String url = server.start(0);
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TOP_JSON_URL", url).commit();
            // and the device is online (an active network with internet), as the screens check first.
            online(app, false);
            System.out.println("WEB CONTENT SERVER " + url);
        }
        // The console stand-in, which the discovery setting then points at (this machine, not the LAN).
        if (!System.getProperty("console", "").isEmpty()) {
            // Missing fields after the first default to empty strings. "host" alone gives two
            // empty texts and an empty on-screen keyboard text.
            String[] c = System.getProperty("console").split(",");
            console.ConsoleStandIn console = new console.ConsoleStandIn(c[0], c.length > 1 ? c[1] : "", c.length > 2 ? c[2] : "", System.out::println);
            // the console's text field, which its on-screen keyboard starts with
            console.oskText = c.length > 3 ? c[3] : "";
            console.start();
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(com.ralverio.companionutil.DiscoveryConfig.KEY, "127.0.0.1").commit();
            // companionHost binds the companion services itself. The activity path below therefore
            // skips bindConnectService for console runs; calling it again would clear BOUND and
            // RUNNING and create new service instances.
            companionHost(app);
        }
        // The app's settings as a run points them (default SharedPreferences), e.g. TOP_JSON_URL.
        for (String pref : System.getProperty("prefs", "").split(",")) {
            if (pref.contains("=")) {
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1)).commit();
            }
        }
        // Qualifiers are applied before any screen is built, so its resources resolve for them,
        // for example a landscape or night configuration.
        if (!System.getProperty("qualifiers", "").isEmpty()) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        if (Activity.class.isAssignableFrom(type)) {
            if (System.getProperty("console", "").isEmpty()) {
                bindConnectService(app); // a console run's host (companionHost) has bound them
            }
            // As the host, start the screens the app starts (a router's next screen), a few deep.
            // Another app on the device (--installed PACKAGE), the user's grants (--grant CAMERA,...).
            for (String name : System.getProperty("installed", "").split(",")) {
                if (!name.isEmpty()) {
                    android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                    info.packageName = name;
                    info.applicationInfo = new android.content.pm.ApplicationInfo();
                    info.applicationInfo.packageName = name;
                    info.applicationInfo.enabled = true;
                    shadowOf(pm).installPackage(info);
                }
            }
            for (String name : System.getProperty("grant", "").split(",")) {
                // Each name gets the android.permission. prefix, so "CAMERA" becomes
                // android.permission.CAMERA; TestMainApplication.grant returning false only prints
                // a notice, and the run goes on.
                if (!name.isEmpty() && !TestMainApplication.grant(app, "android.permission." + name)) {
                    System.out.println("GRANT " + name + " refused: the manifest does not declare it");
                }
            }
            // The loop builds at most four screens (hops 0 to 3) and stops early once no screen
            // was started. The options that act on a single screen (multiwindow, frames, back,
            // page) apply only to hop 0.
            for (int hop = 0; intent != null && hop < 4; hop++) {
                org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // --multiwindow 1: the screen starts in split-screen mode.
                shadowOf(controller.get()).setInMultiWindowMode(hop == 0 && !System.getProperty("multiwindow", "").isEmpty());
                // setup() takes the screen through create, start, post-create, resume and visible,
                // and the looper is then idled so posted work runs before the tree is printed.
                Activity activity = controller.setup().get();
                ShadowLooper.idleMainLooper();
                if (hop == 0 && !System.getProperty("frames", "").isEmpty()) {
                    camera(activity, Integer.parseInt(System.getProperty("frames")), System.out::println);
                }
                if (hop == 0 && !System.getProperty("back", "").isEmpty()) {
                    // --back 1: a press of the Back key.
                    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                    ShadowLooper.idleMainLooper();
                }
                // A requested orientation of -1 means the screen asked for none.
                System.out.println("SCREEN " + activity.getClass().getName() + " finishing=" + activity.isFinishing()
                        + " orientation=" + activity.getRequestedOrientation());
                print(activity.getWindow().getDecorView(), "  ");
                // Only the most recent dialog is checked, and only if it is still showing, so a
                // dismissed dialog is not printed.
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("DIALOG " + (dialog instanceof android.app.AlertDialog
                            ? shadowOf((android.app.AlertDialog) dialog).getMessage() : dialog.getClass().getName()));
                    print(dialog.getWindow().getDecorView(), "  ");
                }
                // A finishing screen's result is printed here; its extras are listed in key order
                // by extras().
                if (activity.isFinishing()) {
                    Intent result = shadowOf(activity).getResultIntent();
                    System.out.println("RESULT " + shadowOf(activity).getResultCode() + " " + (result == null ? "" : extras(result)));
                }
                if (hop == 0 && !System.getProperty("page", "").isEmpty()) {
                    page(activity, new org.json.JSONArray(System.getProperty("page")));
                }
                // -Dsteps takes over the rest of the run: steps() follows started screens and
                // results itself, so the hop loop ends after the first screen.
                if (!System.getProperty("steps", "").isEmpty()) {
                    steps(activity, new org.json.JSONArray(System.getProperty("steps")));
                    break;
                }
                // Starts made through the application are checked before starts made through the
                // screen itself; only one intent is taken per hop.
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent == null) {
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                if (intent != null) {
                    System.out.println("STARTED " + intent + " extras=" + extras(intent));
                }
                // Three cases follow. A new screen that does not hide this one, while this one
                // stays open, only pauses it. A new screen that hides it, or this screen
                // finishing, pauses and stops it, destroys its surfaces, and destroys it only if
                // it finishes. With no new screen and no finish, it stays resumed.
                if (intent != null && !activity.isFinishing() && !hides(app, intent)) {
                    controller.pause(); // a translucent or floating screen over it: it stays visible
                } else if (intent != null || activity.isFinishing()) {
                    // The screen stops, as another comes over it or it closes: its surfaces go, and a closed one is destroyed.
                    controller.pause().stop();
                    surfacesDestroyed(activity.getWindow().getDecorView());
                    if (activity.isFinishing()) {
                        controller.destroy();
                    }
                    System.out.println("STOPPED " + activity.getClass().getName() + (activity.isDestroyed() ? " destroyed" : ""));
                }
                // An implicit intent has no class to build, so the loop ends; hides() returned
                // true for it, so the screen below was already stopped.
                if (intent != null && intent.getComponent() == null) {
                    break;
                }
            }
        } else if (Service.class.isAssignableFrom(type) && !System.getProperty("invoke", "").isEmpty()) {
            // -Dinvoke only takes effect when the component is a service; for a screen or a
            // receiver it is ignored.
            invoke(type, intent);
        } else if (Service.class.isAssignableFrom(type)) {
            startService(type, intent);
        } else {
            // Delivered as Android delivers it: to every receiver whose manifest filter matches.
            app.sendBroadcast(intent);
            ShadowLooper.idleMainLooper();
            Thread.sleep(1000);
            System.out.println("BROADCAST sent");
        }
        // As the host, start the services the app asked for.
        ShadowLooper.idleMainLooper();
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            System.out.println("STARTED " + next);
            // An implicit intent that no installed service resolves is printed and skipped.
            if (next.getComponent() == null && pm.resolveService(next, 0) == null) {
                // Another app's service (Google Play services) that this device lacks: nothing runs.
                continue;
            }
            // An explicit intent names its class; an implicit one uses the class of the service
            // the package manager resolves.
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : pm.resolveService(next, 0).serviceInfo.name;
            startService(Class.forName(name), next);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The intent the device starts with: the launcher's, or -Dcomponent's, with -Daction, -Ddata, -Dmimetype (its MIME
     * type), -Dflags and -Dextras=key=value,... A value "uri:URI" is handed over as a Uri (a Parcelable), as a screen
     * such as the crop screen reads it; "int:N" and "bool:B" as an int and a boolean; "bundle:{JSON}" as a Bundle
     * (numbers as ints, objects as Bundles), as a notification's launch carries its payload; "media:PATH" as the
     * content Uri of the file PATH, put into the device's media store as the gallery has a picture the user shares.
     */
    static Intent launchIntent(Context app) throws Exception {
        // Without -Dcomponent the launcher's intent for this package is used; with it, an explicit
        // intent for that class name in this package.
        String component = System.getProperty("component", "");
        Intent intent = component.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, component);
        if (!System.getProperty("action", "").isEmpty()) {
            intent.setAction(System.getProperty("action"));
        }
        // Data and type are set together because Intent.setData clears the type and setType clears
        // the data. -Dmimetype may be unset here, in which case the type is null.
        if (!System.getProperty("data", "").isEmpty()) {
            intent.setDataAndType(Uri.parse(System.getProperty("data")), System.getProperty("mimetype"));
        } else if (!System.getProperty("mimetype", "").isEmpty()) {
            intent.setType(System.getProperty("mimetype"));
        }
        if (!System.getProperty("flags", "").isEmpty()) {
            // Integer.decode accepts decimal and hex, so "0x10000000" and "268435456" add the same
            // flag.
            intent.addFlags(Integer.decode(System.getProperty("flags")));
        }
        // split at the commas outside a bundle's braces
        String extras = System.getProperty("extras", "");
        // The index runs one past the end and reads a ',' there, so the last piece is flushed like
        // the others. Braces raise and lower a depth counter, and a comma only splits at depth 0.
        // For example, a=int:3,b=bundle:{"x":1,"y":2} splits into two pieces, not three.
        for (int i = 0, from = 0, depth = 0; i <= extras.length(); i++) {
            char c = i < extras.length() ? extras.charAt(i) : ',';
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (c != ',' || depth != 0) {
                continue;
            }
            String extra = extras.substring(from, i);
            from = i + 1;
            // Pieces without '=' are dropped, including the empty piece an empty or trailing-comma
            // option produces. The key ends at the first '=', so a value may itself contain '='.
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
                if (value.startsWith("uri:")) {
                    intent.putExtra(key, Uri.parse(value.substring(4)));
                } else if (value.startsWith("int:")) {
                    intent.putExtra(key, Integer.parseInt(value.substring(4)));
                } else if (value.startsWith("bool:")) {
                    intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
                } else if (value.startsWith("bundle:")) {
                    intent.putExtra(key, bundle(new org.json.JSONObject(value.substring(7))));
                } else if (value.startsWith("media:")) {
                    // HostMediaStore.add receives the file and its result is put as the extra's
                    // value.
                    intent.putExtra(key, HostMediaStore.add(app, new java.io.File(value.substring(6))));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    /** The module and view modes' launch: launchIntent where the run gives one, else Robolectric's bare intent. */
    private static Intent launchedBy(Context app) throws Exception {
        // Only intent options count: -Dcomponent alone does not, so in these modes it never
        // replaces the fixed screen class.
        for (String option : new String[]{"action", "data", "mimetype", "flags", "extras"}) {
            if (!System.getProperty(option, "").isEmpty()) {
                return launchIntent(app);
            }
        }
        return null;
    }

    /**
     * Converts a JSON object into a Bundle. JSONObject.get returns Integer for small whole
     * numbers, and those become ints. Booleans stay booleans, and nested objects recurse into
     * nested Bundles. Everything else is stored as its string form, so 1.5 becomes "1.5", a
     * too-large number becomes its digits, and an array becomes its JSON text.
     */
    private static Bundle bundle(org.json.JSONObject json) throws org.json.JSONException {
        Bundle bundle = new Bundle();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof org.json.JSONObject) {
                bundle.putBundle(key, bundle((org.json.JSONObject) value));
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /** As the host, a screen's bindService of the companion library's session and connect services gets that
     *  service's binder (Robolectric's hands a null one). */
    static void bindConnectService(Context app) {
        // Both maps are cleared first, so a second call replaces the services and binders instead
        // of mixing old and new ones.
        BOUND.clear();
        RUNNING.clear();
        for (Class<? extends Service> type : java.util.Arrays.asList(com.ralverio.companionutil.CompanionUtilSessionService.class,
                com.ralverio.companionutil.ConnectService.class)) {
            Intent intent = new Intent(app, type);
            // create() runs the service's onCreate before onBind is called by hand, the same order
            // Android uses for a bind that creates the service.
            org.robolectric.android.controller.ServiceController<?> service = Robolectric.buildService(type, intent).create();
            RUNNING.put(type, service);
            android.os.IBinder binder = service.get().onBind(intent);
            BOUND.put(type, binder);
            // Registers the binder for exactly this explicit intent, so a later bindService with
            // an equal intent gets this binder and component name instead of the null one.
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new android.content.ComponentName(app, type), binder);
        }
    }

    /**
     * A class already created by bindConnectService reuses its controller, so the same instance
     * gets the start command. Any other class is built and created fresh. startCommand(0, 1)
     * passes no flags and start id 1, and the one-second sleep and idle give work moved off the
     * main thread time to run.
     */
    private static void startService(Class<?> type, Intent intent) throws InterruptedException {
        // A running service (one bound) gets the start command, as on Android.
        Service service = (RUNNING.containsKey(type) ? RUNNING.get(type).withIntent(intent)
                : Robolectric.buildService(type.asSubclass(Service.class), intent).create()).startCommand(0, 1).get();
        System.out.println("SERVICE " + service.getClass().getName() + " started");
        // Services such as Firebase's handle their intent on a thread of their own.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
    }

    /** A content provider as another app uses it: --action query/insert/update/delete, --data its uri, --extras the
     *  values (insert, update) or the selection's column=value pairs (query, update with where.COLUMN, delete). */
    private static void provider(Context app, Intent intent) {
        // Turns the intent into a content resolver call. The action picks the operation, and
        // anything other than insert, update and delete (or no action, which becomes the text
        // "null") is a query.
        android.content.ContentResolver resolver = app.getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        StringBuilder where = new StringBuilder();
        java.util.List<String> args = new java.util.ArrayList<>();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // Keys are sorted, so the selection's clauses and arguments come out in the same order on
        // every run.
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
            // A key selects when it starts with "where.", or when the action is neither insert nor
            // update. For example, update with name=x and where.id=3 gives the value name=x and
            // the selection "id=?" with the argument "3", while delete with id=3 gives the
            // selection "id=?" as well.
            boolean selects = key.startsWith("where.") || !"insert".equals(intent.getAction()) && !"update".equals(intent.getAction());
            if (selects) {
                where.append(where.length() == 0 ? "" : " AND ").append(key.replace("where.", "")).append("=?");
                args.add(extras.getString(key));
            } else {
                values.put(key, extras.getString(key));
            }
        }
        // With no selecting keys, the selection and its arguments are both null rather than empty,
        // so the provider sees no where clause at all.
        String selection = where.length() == 0 ? null : where.toString();
        String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);
        Uri uri = intent.getData();
        try {
            switch (String.valueOf(intent.getAction())) {
                case "insert":
                    System.out.println("INSERT " + resolver.insert(uri, values));
                    break;
                case "update":
                    System.out.println("UPDATE " + resolver.update(uri, values, selection, selectionArgs) + " rows");
                    break;
                case "delete":
                    System.out.println("DELETE " + resolver.delete(uri, selection, selectionArgs) + " rows");
                    break;
                default:
                    // The cursor is closed by try-with-resources; each row is printed as a
                    // column-to-text map in column order.
                    try (android.database.Cursor c = resolver.query(uri, null, selection, selectionArgs, null)) {
                        System.out.println("QUERY " + c.getCount() + " rows");
                        while (c.moveToNext()) {
                            java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                row.put(c.getColumnName(i), c.getString(i));
                            }
                            System.out.println("ROW " + row);
                        }
                    }
            }
        } catch (RuntimeException e) {
            System.out.println("PROVIDER " + e);
        }
    }

    /**
     * The browser engine's part for the screen's web view (Robolectric's runs no page): {"finished":URL} tells its
     * WebViewClient that the page finished, {"navigate":URL} asks it about a link as the engine does (NAVIGATE
     * overridden=) and, unless it takes the link, loads the page (history, page started and finished),
     * {"alert":MESSAGE} hands its WebChromeClient the page's JS alert, {"click":ID} taps the screen's view of that
     * id name, {"back":1} presses Back, {"open":URI} is the browser opening a link into the app, {"wait":MS} lets
     * the app run. After each step it prints what the screen sent
     * back: the page loads and scripts it ran (LOAD, SCRIPT), the screens it started (STARTED) and the dialog it
     * shows (DIALOG). A screen that has closed is reported (PAGE none) and gets no steps.
     */
    private static void page(Activity activity, org.json.JSONArray steps) throws Exception {
        // A screen that closed during setup gets no steps and produces only the PAGE none line.
        if (activity.isFinishing()) {
            System.out.println("PAGE none: the screen " + activity.getClass().getName() + " closed");
            return;
        }
        // The first web view that is not in a gone subtree is used. If there is none, a new one is
        // made, so the steps still run against a view that belongs to no screen.
        android.webkit.WebView view = webView(activity.getWindow().getDecorView());
        if (view == null) {
            System.out.println("PAGE no web view");
            view = new android.webkit.WebView(activity);
        }
        // The Robolectric shadow stands for the engine; it is cast to HostWebView below to set the
        // page's progress.
        org.robolectric.shadows.ShadowWebView engine = shadowOf(view);
        // The last loaded URL and the last script at the start are the baselines: after each step,
        // only changes from them are printed as LOAD or SCRIPT.
        String load = engine.getLastLoadedUrl();
        String script = engine.getLastEvaluatedJavascript();
        System.out.println("PAGE " + load);
        // The dialog at the start is the baseline, so only a dialog that appears during a step is
        // printed.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < steps.length(); i++) {
            org.json.JSONObject step = steps.getJSONObject(i);
            System.out.println("STEP " + step);
            if (step.has("finished")) {
                ((HostWebView) engine).progress = 100;
                view.getWebViewClient().onPageFinished(view, step.getString("finished"));
            } else if (step.has("navigate")) {
                String url = step.getString("navigate");
                // The client is asked with a main-frame GET request that has a user gesture. The
                // page only loads when the client returns false: a history entry, progress 10 with
                // onPageStarted, then progress 100 with onPageFinished.
                boolean overridden = view.getWebViewClient().shouldOverrideUrlLoading(view, new Navigation(url));
                System.out.println("NAVIGATE " + url + " overridden=" + overridden);
                if (!overridden) {
                    engine.pushEntryToHistory(url);
                    ((HostWebView) engine).progress = 10;
                    view.getWebViewClient().onPageStarted(view, url, null);
                    ((HostWebView) engine).progress = 100;
                    view.getWebViewClient().onPageFinished(view, url);
                }
            } else if (step.has("click")) {
                // The id name is looked up in the app's package; getIdentifier returns 0 for an
                // unknown name.
                View target = activity.findViewById(activity.getResources().getIdentifier(step.getString("click"), "id", activity.getPackageName()));
                System.out.println("CLICK " + step.getString("click") + " enabled=" + target.isEnabled() + " taken=" + target.performClick());
            } else if (step.has("back")) {
                activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            } else if (step.has("alert")) {
                // The JsResult's receiver prints whether the client confirmed or cancelled; the
                // printed taken= is the onJsAlert return, true when the client handled the alert
                // itself.
                android.webkit.JsResult result = new android.webkit.JsResult(r -> System.out.println("ALERT answered " + r.getResult()));
                System.out.println("ALERT taken=" + view.getWebChromeClient().onJsAlert(view, view.getUrl(), step.getString("alert"), result));
            } else if (step.has("serve")) {
                // The engine loads the page from the sign-in server stand-in (the address of the page's host here), with the
                // browser's session cookies, and hands the server's redirect to the screen's client.
                Uri page = Uri.parse(load);
                javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(
                        signInServer + page.getEncodedPath() + "?" + page.getEncodedQuery()).openConnection();
                // Redirects are not followed, so the Location header of the server's answer is
                // read; reading a header sends the request.
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("Cookie", session);
                String location = c.getHeaderField("Location");
                System.out.println("SERVED " + c.getResponseCode() + " " + location);
                if (location != null) {
                    // The redirect target goes to the String overload of shouldOverrideUrlLoading,
                    // and the page is not loaded whichever way it answers.
                    System.out.println("NAVIGATE " + location + " overridden=" + view.getWebViewClient().shouldOverrideUrlLoading(view, location));
                }
            } else if (step.has("tree")) {
                print(activity.getWindow().getDecorView(), "  ");
            } else if (step.has("open")) {
                // The browser opens the link: the screen whose manifest filter takes it starts, and what it starts,
                // where that is this running screen, comes to it as a new intent.
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(step.getString("open"))).addCategory(Intent.CATEGORY_BROWSABLE);
                String name = activity.getPackageManager().resolveActivity(open, 0).activityInfo.name;
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), open.setClassName(activity, name)).setup();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println("OPENED " + name + (next == null ? "" : " STARTED " + next + " extras=" + extras(next)));
                // When the started screen is the running screen's own class, that intent reaches
                // the running screen through onNewIntent. The method is protected, so it is called
                // by reflection.
                if (next != null && activity.getClass().getName().equals(next.getComponent().getClassName())) {
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "onNewIntent",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, next));
                }
            } else if (step.has("wait")) {
                // Waits in real time, idling the main looper every 20 ms, so a wait of 200 runs
                // about ten rounds.
                for (long end = System.currentTimeMillis() + step.getLong("wait"); System.currentTimeMillis() < end; ) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                }
            }
            // After every step, whatever kind it was, the looper is idled and the changes are
            // reported: a new URL, a new script, every started screen (the queue is drained), and
            // a dialog other than the last one seen.
            ShadowLooper.idleMainLooper();
            if (engine.getLastLoadedUrl() != null && !engine.getLastLoadedUrl().equals(load)) {
                load = engine.getLastLoadedUrl();
                System.out.println("LOAD " + load);
            }
            if (engine.getLastEvaluatedJavascript() != null && !engine.getLastEvaluatedJavascript().equals(script)) {
                script = engine.getLastEvaluatedJavascript();
                System.out.println("SCRIPT " + script);
            }
            for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                System.out.println("STARTED " + next + " extras=" + extras(next));
            }
            if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != dialog) {
                dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                // An AlertDialog is shown by its message; any other dialog by the texts in its
                // view tree.
                System.out.println("DIALOG " + (dialog instanceof android.app.AlertDialog
                        ? shadowOf((android.app.AlertDialog) dialog).getMessage() : texts(dialog.getWindow().getDecorView())));
            }
        }
    }

    /** A link the page's main frame follows, as the engine hands it to shouldOverrideUrlLoading. */
    static final class Navigation implements android.webkit.WebResourceRequest {
        /**
         * Built from a text URL; it always describes a main-frame GET with a gesture and no
         * headers, which is how a tapped link looks.
         */
        private final Uri url;

        Navigation(String url) {
            this.url = Uri.parse(url);
        }

        /**
         * Each getter returns a fixed value, except the URL given to the constructor.
         */
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
    }

    /**
     * Holds the Surface that camera() gave each SurfaceView until surfacesDestroyed() takes it
     * back. Weak keys let a collected view drop out. An entry exists only for views that went
     * through camera(), so surfacesDestroyed() calls back only for those.
     */
    private static final java.util.Map<android.view.SurfaceView, android.view.Surface> SURFACES = new java.util.WeakHashMap<>();

    /**
     * The device's part for a camera screen (--frames N): the window creates the screen's surfaces, then the back
     * camera delivers N frames of a blank page (plain grey; a card printed with HostCamera's code in its middle, --code),
     * each to the preview callback waiting for one, while the screen runs; it prints what the camera does (CAMERA).
     */
    static void camera(Activity activity, int frames, java.util.function.Consumer<String> out) throws Exception {
        // Every SurfaceView in the screen gets a Surface on a new SurfaceTexture, and a view that
        // already has one keeps it. The view's callbacks receive a SurfaceHolder whose getSurface
        // returns that Surface.
        for (android.view.SurfaceView surface : surfaces(activity.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            android.view.SurfaceHolder device = holder(surface,
                    SURFACES.computeIfAbsent(surface, v -> new android.view.Surface(new android.graphics.SurfaceTexture(false))));
            // The callbacks are copied before the loop, so a callback that adds or removes
            // callbacks does not disturb the iteration.
            for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(device);
            }
            // then, as Android does, the surface's format and size
            for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                callback.surfaceChanged(device, holder.getRequestedFormat(), surface.getWidth(), surface.getHeight());
            }
        }
        // Runs until the requested number of frames is delivered, the screen finishes, or 100
        // rounds pass. Each round idles the looper, sleeps 20 ms and moves the main looper's clock
        // on 50 ms. For example, --frames 3 stops after the third delivered frame.
        for (int delivered = 0, wait = 0; delivered < frames && wait < 100 && !activity.isFinishing(); wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // HostCamera.last is read fresh each round, so a camera the screen opens after the
            // loop starts is still found; with none yet, the round only lets the app run.
            android.hardware.Camera camera = HostCamera.last;
            if (camera != null) {
                android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
                // A frame is counted only when deliver returns true; the frame is built at the
                // preview size the camera's parameters hold at that moment.
                if (((HostCamera) org.robolectric.shadow.api.Shadow.extract(camera)).deliver(HostCamera.frame(size.width, size.height))) {
                    out.accept("CAMERA previewing " + size.width + "x" + size.height + " frame " + ++delivered + " delivered");
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Whether the screen the intent starts hides the one below (another app's, or one neither translucent nor floating). */
    private static boolean hides(Context app, Intent intent) throws PackageManager.NameNotFoundException {
        // An intent without a component is treated as another app's screen, which hides this one.
        if (intent.getComponent() == null) {
            return true;
        }
        android.content.res.Resources.Theme theme = app.getResources().newTheme();
        // The new theme applies the started screen's theme resource, so its windowIsFloating and
        // windowIsTranslucent values are read as that screen would see them.
        theme.applyStyle(app.getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource(), true);
        android.content.res.TypedArray window = theme.obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        try {
            // It hides only when both attributes are false, so a dialog-themed or translucent
            // screen leaves the one below visible (paused, not stopped).
            return !window.getBoolean(0, false) && !window.getBoolean(1, false);
        } finally {
            window.recycle();
        }
    }

    /** Android's holder of the view, which has the surface the window gives the view (Robolectric's has none). */
    private static android.view.SurfaceHolder holder(android.view.SurfaceView view, android.view.Surface given) {
        // A dynamic proxy implements SurfaceHolder: getSurface returns the given Surface, and
        // every other method goes to Robolectric's holder for the view.
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        return (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(android.view.SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{android.view.SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? given : method.invoke(holder, args));
    }

    /** The views under view leave the window, or their screen stops: Android destroys the surfaces it gave them (surfaceDestroyed). */
    static void surfacesDestroyed(View view) {
        // Only views that still have an entry in SURFACES get surfaceDestroyed. The entry is
        // removed first, so calling this twice fires the callbacks once, and the Surface is
        // released after its callbacks have run.
        for (android.view.SurfaceView surface : surfaces(view, new java.util.ArrayList<>())) {
            android.view.Surface given = SURFACES.remove(surface);
            if (given != null) {
                for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(holder(surface, given));
                }
                given.release();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects SurfaceViews depth-first into the list it returns. The list passed in is filled and
     * returned, so callers pass a new one.
     */
    private static java.util.List<android.view.SurfaceView> surfaces(View view, java.util.List<android.view.SurfaceView> found) {
        if (view instanceof android.view.SurfaceView) {
            found.add((android.view.SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The screen's web view that is not gone (a screen of several pages shows one). */
    private static android.webkit.WebView webView(View view) {
        // A gone view hides its whole subtree, but an invisible one is still searched; the first
        // web view found depth-first is returned.
        if (view.getVisibility() == View.GONE) {
            return null;
        }
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Set by dispatch() to the sign-in server's base URL and read by page()'s serve step.
     */
    private static String signInServer;
    /**
     * The sign-in cookies as one Cookie header value, pairs joined by "; "; dispatch() appends to
     * it.
     */
    private static String session = "";

    /**
     * The SSO service's operations run behind its caller check, as the service calls them once a caller passed it
     * (--dispatch: requests split by ';', each key=value pairs, kxl/Z3v numbers, zqq a flag; later requests keep the
     * earlier pairs they do not give). The sign-in server stand-in runs, the device trusts it, and the service runs
     * with its debug configuration (ServiceConfig.isDebug: the caller's server setting Pdw is used); the value SERVER
     * is the stand-in's address, SESSION the session cookies of a user signed in on its page, CODE the code the last
     * answer carried ("3Rc"). Prints the immediate
     * answer (DISPATCH) and the callback's (RESPONSE); an answer with the sign-in screen's intent starts that screen
     * as the caller does, and the --page steps drive it ("serve": the stand-in answers the loaded page).
     */
    private static void dispatch(Context app) throws Exception {
        // The server is started and its certificate becomes the JVM-wide default trust for
        // HttpsURLConnection. The login call below, the serve steps in page(), and every other
        // HttpsURLConnection in the run therefore trust it.
        signinserver.SignInServer server = new signinserver.SignInServer(System.out::println);
        signInServer = server.start(0);
        System.out.println("SIGN-IN SERVER " + signInServer);
        javax.net.ssl.SSLSocketFactory trust = new okhttp3.tls.HandshakeCertificates.Builder()
                .addTrustedCertificate(server.certificate.certificate()).build().sslSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trust);
        // Redirects are not followed, so the Set-Cookie headers of the login answer itself are
        // read.
        javax.net.ssl.HttpsURLConnection login = (javax.net.ssl.HttpsURLConnection) new java.net.URL(signInServer + "/login?user=alice&return=/").openConnection();
        login.setInstanceFollowRedirects(false);
        for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
            // Each cookie is cut at its first ';' to drop its attributes, so "sid=1; Path=/;
            // Secure" contributes "sid=1".
            session += (session.isEmpty() ? "" : "; ") + cookie.substring(0, cookie.indexOf(';'));
        }
        // The current allow list is captured before the configuration is replaced, so the new one
        // keeps the same caller list.
        final com.draratro.snei.np.android.sso.service.CallerAllowList allowList =
                com.draratro.snei.np.android.sso.service.ConfigHolder.getConfig().getAllowList();
        // The replacement configuration answers debug, the saved allow list, and the server's
        // trust for every host.
        com.draratro.snei.np.android.sso.service.ConfigHolder.setConfig(new com.draratro.snei.np.android.sso.service.ServiceConfig() {
            @Override
            public boolean isDebug() {
                return true;
            }

            @Override
            public com.draratro.snei.np.android.sso.service.CallerAllowList getAllowList() {
                return allowList;
            }

            @Override
            public javax.net.ssl.SSLSocketFactory getSocketFactory(String host) {
                return trust;
            }
        });
        app.sso3.SsoServiceDelegate service = new app.sso3.SsoServiceDelegate(app, debug.DebugFlags.isFeatureAvailable());
        // One Bundle serves all requests, so a pair given once stays for the later requests until
        // it is overwritten.
        Bundle request = new Bundle();
        // A one-element array, so the callback can update the code that later requests substitute
        // for CODE.
        String[] code = {""};
        for (String one : System.getProperty("dispatch").split(";")) {
            for (String pair : one.split(",")) {
                // The value is split at the first '=' and its tokens are replaced in order SERVER,
                // SESSION, CODE, with CODE as it stood after the previous answer. For example,
                // "kxl=2,url=SERVER/a" puts the int 2 and the server's URL followed by "/a".
                String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1)
                        .replace("SERVER", signInServer).replace("SESSION", session).replace("CODE", code[0]);
                if (key.equals("kxl") || key.equals("Z3v") || key.equals("callerUid")) {
                    request.putInt(key, Integer.parseInt(value));
                } else if (key.equals("zqq") || key.equals("yxT")) {
                    request.putBoolean(key, Boolean.parseBoolean(value));
                } else {
                    request.putString(key, value);
                }
            }
            // Each request gets its own queue, so an answer to an earlier request is never taken
            // for this one.
            java.util.concurrent.LinkedBlockingQueue<Bundle> answers = new java.util.concurrent.LinkedBlockingQueue<>();
            com.draratro.snei.np.android.sso.share.service.SsoServiceResponse callback = new com.draratro.snei.np.android.sso.share.service.SsoServiceResponse(
                    new com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse.Stub() {
                        @Override
                        public void onResponse(Bundle req, Bundle response) {
                            System.out.println("RESPONSE " + extras(new Intent().putExtras(response)));
                            // A response without "3Rc" leaves the code as it was.
                            code[0] = response.getString("3Rc", code[0]);
                            answers.add(response);
                        }
                    });
            request.putParcelable("TnA", callback);
            // The service gets a copy of the request, so anything it puts into the Bundle does not
            // carry over into the next request.
            Bundle answer = service.dispatch(new Bundle(request));
            System.out.println("DISPATCH " + (answer == null ? null : extras(new Intent().putExtras(answer))));
            // The callback is awaited for up to ten seconds, but only after an immediate answer; a
            // null answer skips the wait.
            Bundle response = answer == null ? null : answers.poll(10, java.util.concurrent.TimeUnit.SECONDS);
            Intent screen = response == null ? null : response.getParcelable("intent");
            if (screen != null) {
                // The caller starts the sign-in screen with its callback, as SsoServiceSession.startServiceActivity does.
                screen.putExtra("TnA", callback);
                android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(screen, 0);
                System.out.println("STARTED " + screen + " -> " + (info == null ? null : info.activityInfo.name));
                Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), screen).setup().get();
                System.out.println("SCREEN " + activity.getClass().getName() + " finishing=" + activity.isFinishing());
                print(activity.getWindow().getDecorView(), "  ");
                // -Dpage defaults to an empty array, and then the screen is only created and
                // printed.
                page(activity, new org.json.JSONArray(System.getProperty("page", "[]")));
                // Up to two seconds are given for the screen's callback; the answer is not used
                // here, since the callback has already printed it.
                answers.poll(2, java.util.concurrent.TimeUnit.SECONDS);
                System.out.println("SCREEN finishing=" + activity.isFinishing());
            }
        }
        server.shutdown();
    }

    /** A caller binds the SSO service with the intent and invokes it with --invoke's key=value pairs (kxl and Z3v as
     *  numbers), handing its callback under "TnA"; prints the immediate answer (INVOKE) and the callback's (RESPONSE). */
    private static void invoke(Class<?> type, Intent intent) throws Exception {
        // Builds, creates and binds the service. The binder from onBind is wrapped by the
        // generated asInterface, which returns the local stub when caller and service share a
        // process, as they do here.
        Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().bind().get();
        com.draratro.snei.np.android.sso.share.service.ISsoService sso =
                com.draratro.snei.np.android.sso.share.service.ISsoService.Stub.asInterface(service.onBind(intent));
        Bundle request = new Bundle();
        // Pairs split at the first '='; only kxl and Z3v become ints, and every other value is a
        // string.
        for (String pair : System.getProperty("invoke").split(",")) {
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (key.equals("kxl") || key.equals("Z3v")) {
                request.putInt(key, Integer.parseInt(value));
            } else {
                request.putString(key, value);
            }
        }
        // Counted down once by the callback, so the wait below ends at the first response.
        java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
        request.putParcelable("TnA", new com.draratro.snei.np.android.sso.share.service.SsoServiceResponse(
                new com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse.Stub() {
                    @Override
                    public void onResponse(Bundle req, Bundle response) {
                        System.out.println("RESPONSE " + extras(new Intent().putExtras(response)));
                        answered.countDown();
                    }
                }));
        Bundle answer = sso.invoke(request);
        System.out.println("INVOKE " + (answer == null ? null : extras(new Intent().putExtras(answer))));
        // The callback is awaited only when there is an answer and its M8j value is not 0;
        // otherwise the run returns at once.
        if (answer != null && answer.getInt("M8j") != 0 && !answered.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            System.out.println("NO RESPONSE within five seconds");
        }
    }

    /** The texts a dialog shows, in order. */
    private static String texts(View view) {
        // A TextView, buttons included, gives its text in quotes followed by a space. A group
        // concatenates its children in order, and any other view adds nothing. A dialog with a
        // title and an OK button gives "Title" "OK" with a trailing space.
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\" ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The companion library's services, bound by its screens and ConnectService: created as Android creates a bound service. */
    private static final java.util.Map<Class<?>, android.os.IBinder> BOUND = new java.util.HashMap<>();
    /**
     * Keeps the controllers of the services bindConnectService created, so startService delivers a
     * start command to the same running instance instead of creating a second one.
     */
    private static final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<?>> RUNNING = new java.util.HashMap<>();

    /**
     * The host's part for the console companion library: the device is on the console's Wi-Fi, the library is
     * initialized as the old app's application (CustomApplication, not this build's application) does at its start,
     * and its bound services answer the binds of its screens.
     */
    static void companionHost(Context app) {
        // The connected Wi-Fi network and its internet capability are set before the library is
        // initialized and its services bound, so whatever they check already finds the device
        // online.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // the Wi-Fi reaches the internet too (the web content stand-in on this machine)
        online(app, true);
        com.ralverio.companionutil.CompanionInitializer.init(app);
        bindConnectService(app);
        // the display's frames come each 16 ms of the clock, as a device's vsync: Robolectric's come back to back,
        // so the library's endless progress animation would never let the looper idle
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
    }

    /** The active network reaches the internet (over Wi-Fi where asked). */
    static void online(Context app, boolean wifi) {
        // The capabilities are attached to the network getActiveNetwork returns. Without Wi-Fi
        // they hold only the internet capability and no transport.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        if (wifi) {
            shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A step's extras (a JSON object): numbers as ints, the rest as strings. */
    static Intent putExtras(Intent intent, org.json.JSONObject extras) throws org.json.JSONException {
        // A null object adds nothing and returns the intent unchanged. Only Integer values become
        // int extras; everything else is stored as its string form, so {"n":2,"b":true} gives the
        // int 2 and the string "true".
        for (java.util.Iterator<String> keys = extras == null ? java.util.Collections.emptyIterator() : extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }

    /** The session service the library's screens are bound to. */
    static com.ralverio.companionutil.CompanionUtilSessionManager session() {
        // Reads the session service's binder from BOUND, so bindConnectService must have run; the
        // binder is cast to the service's own binder class to reach it.
        return ((com.ralverio.companionutil.CompanionUtilSessionService.SessionServiceBinder)
                BOUND.get(com.ralverio.companionutil.CompanionUtilSessionService.class)).getService();
    }

    /**
     * The user's part on native screens (-Dsteps, a JSON array), on the current screen: {"type":[ID,TEXT]} types TEXT
     * into view ID (its id name without the package), {"click":ID or TEXT} taps a view, {"touch":ID,"path":[[x,y],...]} drags a finger over it, {"row":N} taps row N of the
     * screen's list, {"back":1} presses Back, {"wait":MS} lets the app run, {"tree":1} prints the screen, {"next":1}
     * opens the screen the current one started, {"start":CLASS,"extras":{...}} opens that screen. A page the
     * screen's web view loads prints LOAD. A screen that finishes prints its result (RESULT) and, when it was
     * started for one, hands it to its caller, which becomes current again. {"session":N,"serverData":1} and
     * {"session":N,"titles":[...]} are the calls of the library's router and its caller: session command N with the
     * ServerData of the last result, or with the title ids.
     */
    private static void steps(Activity current, org.json.JSONArray steps) throws Exception {
        // callers and requests are parallel stacks: a screen opened for a result pushes its caller
        // and the intent that opened it, and a finished screen pops both together.
        java.util.Deque<Activity> callers = new java.util.ArrayDeque<>();
        java.util.Deque<Intent> requests = new java.util.ArrayDeque<>();
        // The last result read from a finished screen; the serverData session step takes
        // ServerData from it.
        Intent lastResult = null;
        // The last finished screen already reported, so a screen that stays finishing with no
        // caller to go back to is reported only once.
        Activity ended = null;
        // The last started intent carrying FLAG_ACTIVITY_FORWARD_RESULT, held until the current
        // screen finishes.
        Intent forwarded = null;
        String loaded = null;
        android.app.Dialog shown = null;
        for (int i = 0; i < steps.length(); i++) {
            org.json.JSONObject step = steps.getJSONObject(i);
            System.out.println("STEP " + step);
            // A dialog the screen shows takes the user's input first.
            View root = shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : current.getWindow().getDecorView();
            if (step.has("type")) {
                ((TextView) find(root, step.getJSONArray("type").getString(0))).setText(step.getJSONArray("type").getString(1));
            } else if (step.has("click")) {
                View view = find(root, step.getString("click"));
                System.out.println("CLICK " + (view == null ? "no such view" : "taken=" + view.performClick()));
            } else if (step.has("row")) {
                // The row step needs a ListActivity. populateItems creates the list's item views
                // so getChildAt has one to click. The row number is also passed as the item's id.
                // A row at or past the count prints "none".
                android.widget.ListView list = ((android.app.ListActivity) current).getListView();
                shadowOf(list).populateItems();
                int row = step.getInt("row");
                System.out.println("ROW " + (row < list.getCount() ? "taken=" + list.performItemClick(list.getChildAt(row), row, row) : "none"));
            } else if (step.has("touch")) {
                // a finger down at the path's first point (in the view), moving along it, up at its last
                View view = find(root, step.getString("touch"));
                org.json.JSONArray path = step.getJSONArray("path");
                // One down time serves the whole gesture, and each point is 50 ms after the last.
                // Three points give DOWN at 0, MOVE at 50 and UP at 100. A one-point path sends
                // only DOWN. Coordinates are in the view's own space.
                long down = android.os.SystemClock.uptimeMillis();
                for (int p = 0; p < path.length(); p++) {
                    int action = p == 0 ? android.view.MotionEvent.ACTION_DOWN : p == path.length() - 1 ? android.view.MotionEvent.ACTION_UP
                            : android.view.MotionEvent.ACTION_MOVE;
                    android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down + 50L * p, action,
                            (float) path.getJSONArray(p).getDouble(0), (float) path.getJSONArray(p).getDouble(1), 0);
                    view.dispatchTouchEvent(event);
                    event.recycle();
                }
            } else if (step.has("back")) {
                // Back calls onBackPressed directly, without key events, unlike page().
                current.onBackPressed();
            } else if (step.has("wait")) {
                // The app's clock goes on with the real one (by the time each round took, frames drawn
                // included), so its delayed messages come due.
                long now = System.currentTimeMillis();
                // Each round advances the looper's clock by the real time the previous round took,
                // at least 20 ms. The first round advances 20 ms, and a round that took 35 ms
                // advances 35, so delayed messages come due at the pace of the wall clock.
                for (long end = now + step.getLong("wait"), last = now; (now = System.currentTimeMillis()) < end; last = now) {
                    ShadowLooper.idleMainLooper(Math.max(20, now - last), java.util.concurrent.TimeUnit.MILLISECONDS);
                    Thread.sleep(20);
                }
            } else if (step.has("tree")) {
                // A list's item views are created before printing, so the printed tree shows its
                // rows.
                if (current instanceof android.app.ListActivity) {
                    shadowOf(((android.app.ListActivity) current).getListView()).populateItems();
                }
                print(root, "  ");
            } else if (step.has("session")) {
                Object params = null;
                // Titles go over as a list of strings; serverData goes as a map holding the
                // ServerData extra of the last result.
                if (step.has("titles")) {
                    java.util.ArrayList<String> titles = new java.util.ArrayList<>();
                    for (int t = 0; t < step.getJSONArray("titles").length(); t++) {
                        titles.add(step.getJSONArray("titles").getString(t));
                    }
                    params = titles;
                } else if (step.has("serverData")) {
                    java.util.Map<String, Object> map = new java.util.concurrent.ConcurrentHashMap<>();
                    map.put("ServerData", lastResult.getSerializableExtra("ServerData"));
                    params = map;
                }
                // The command number and its parameters go to the session service bound earlier,
                // and its answer is printed with Arrays.toString.
                System.out.println("SESSION " + java.util.Arrays.toString(session().serviceCommand(step.getInt("session"), params)));
            } else if (step.has("start")) {
                // Opens a screen without a caller: the stacks are left alone, so its result goes
                // to no one.
                Intent next = putExtras(new Intent().setClassName(current, step.getString("start")), step.optJSONObject("extras"));
                current = Robolectric.buildActivity(Class.forName(step.getString("start")).asSubclass(Activity.class), next).setup().get();
                System.out.println("SCREEN " + current.getClass().getName());
            } else if (step.has("next")) {
                // A start for a result is taken first; otherwise the next start through the
                // application. Only a request code of 0 or more counts as a start for a result and
                // makes the current screen a caller.
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(current).getNextStartedActivityForResult();
                Intent next = forResult != null ? forResult.intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    System.out.println("NEXT none");
                    continue;
                }
                if (forResult != null && forResult.requestCode >= 0) {
                    callers.push(current);
                    requests.push(next);
                }
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("SCREEN " + current.getClass().getName());
            }
            // After every step the looper is idled, and then a new page load, the started screens,
            // forwarding and finished screens are checked, in that order.
            ShadowLooper.idleMainLooper();
            android.webkit.WebView web = webView(current.getWindow().getDecorView());
            if (web != null && shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(loaded)) {
                loaded = shadowOf(web).getLastLoadedUrl();
                System.out.println("LOAD " + loaded);
            }
            for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                System.out.println("STARTED " + next + " extras=" + extras(next));
                // Only the last forwarding start of a step is remembered.
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                    forwarded = next;
                }
            }
            // A screen that hands its caller on (FLAG_ACTIVITY_FORWARD_RESULT) and finishes: the new screen answers.
            if (current.isFinishing() && forwarded != null && !callers.isEmpty()) {
                current = Robolectric.buildActivity(Class.forName(forwarded.getComponent().getClassName()).asSubclass(Activity.class), forwarded).setup().get();
                forwarded = null;
                System.out.println("SCREEN " + current.getClass().getName());
            }
            // Unwinds the chain of finished screens. Each one's result is printed and handed to
            // its caller through receiveResult, and the caller becomes current; if that caller has
            // itself finished, the loop goes on. With no caller left the loop stops, and ended
            // keeps that screen from being reported again.
            while (current.isFinishing() && current != ended) {
                ended = current;
                org.robolectric.shadows.ShadowActivity shadow = shadowOf(current);
                lastResult = shadow.getResultIntent();
                System.out.println("RESULT " + current.getClass().getSimpleName() + " " + shadow.getResultCode()
                        + (lastResult == null ? "" : " extras=" + extras(lastResult)));
                if (callers.isEmpty()) {
                    break;
                }
                current = callers.pop();
                shadowOf(current).receiveResult(requests.pop(), shadow.getResultCode(), lastResult);
                ShadowLooper.idleMainLooper();
                System.out.println("SCREEN " + current.getClass().getName());
            }
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // A dialog is printed once, when it first appears; shown is updated on every step.
            if (dialog != null && dialog.isShowing() && dialog != shown) {
                System.out.println("DIALOG " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), "  ");
            }
            shown = dialog;
        }
    }

    /**
     * Matches a view by its id's entry name, compared after the '/' of the resource name, or by
     * the exact text of a TextView. The search is depth-first and a parent is checked before its
     * children, so the first match wins. An id without a resource name turns into a hex string
     * without '/', so it never matches by name.
     */
    static View find(View view, String name) {
        if (view.getId() != View.NO_ID && idName(view).endsWith("/" + name)
                || view instanceof TextView && ((TextView) view).getText().toString().equals(name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Keys are sorted by the TreeMap, so the same extras always print in the same order; an intent
     * without extras prints {}.
     */
    private static String extras(Intent intent) {
        java.util.Map<String, Object> map = new java.util.TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                map.put(key, intent.getExtras().get(key));
            }
        }
        return map.toString();
    }

    /**
     * Prints one line per view: class, id name, text for TextViews, and "hidden" when the view is
     * invisible or gone. Each level down adds two spaces.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " id=" + idName(view);
        String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + id + text
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceName throws for an id with no resource entry, such as one made in code; such an
     * id is printed in hex, so an id of 255 prints "0xff".
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (RuntimeException e) {
            return "0x" + Integer.toHexString(view.getId());
        }
    }
}
