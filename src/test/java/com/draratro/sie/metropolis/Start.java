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
 * one component as Android would: the launcher activity, or -Dcomponent with -Daction, -Ddata,
 * -Dflags and -Dextras=key=value,... It prints the screen's view tree (ids and texts). With -Dmodule, -Dmethod
 * and -Dargs (a JSON array) it calls a native module as JavaScript would, on the launched screen,
 * and prints its constants and what comes back. With -Dviews (a JSON array of steps, see ViewHost) it
 * creates React views on the launched screen and drives them, and prints the events and the views. Not a test: surefire runs it only when asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (!System.getProperty("views", "").isEmpty()) {
            Activity activity = Robolectric.buildActivity(com.alvilia.psxandroid.activity.TopActivity.class).setup().get();
            JsSide js = new JsSide(app, activity);
            ViewHost host = new ViewHost(js, activity);
            js.idle();
            js.out.clear();
            host.run(System.getProperty("views"));
            host.print(host.view(1), "  ");
            js.out.forEach(System.out::println);
            return;
        }
        if (!System.getProperty("module", "").isEmpty()) {
            Activity activity = Robolectric.buildActivity(com.alvilia.psxandroid.activity.TopActivity.class).setup().get();
            JsSide js = new JsSide(app, activity);
            System.out.println("CONSTANTS " + ((com.facebook.react.bridge.BaseJavaModule) js.module(System.getProperty("module"))).getConstants());
            if (System.getProperty("method", "").isEmpty()) {
                return;
            }
            js.call(System.getProperty("module"), System.getProperty("method"), System.getProperty("args", "[]"));
            // Modules that answer from a background thread are given up to two seconds.
            for (int i = 0; i < 40 && js.out.stream().noneMatch(l -> l.matches("(RESOLVE|REJECT|CALLBACK|EVENT) .*")); i++) {
                js.idle();
                Thread.sleep(50);
            }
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
        PackageManager pm = app.getPackageManager();
        String component = System.getProperty("component", "");
        Intent intent = component.isEmpty()
                ? pm.getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, component);
        if (!System.getProperty("action", "").isEmpty()) {
            intent.setAction(System.getProperty("action"));
        }
        if (!System.getProperty("data", "").isEmpty()) {
            intent.setData(Uri.parse(System.getProperty("data")));
        }
        if (!System.getProperty("flags", "").isEmpty()) {
            intent.addFlags(Integer.decode(System.getProperty("flags")));
        }
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
                // A value "uri:URI" is handed over as a Uri (a Parcelable), as a screen such as the crop screen reads it.
                if (value.startsWith("uri:")) {
                    intent.putExtra(key, Uri.parse(value.substring(4)));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (android.content.ContentProvider.class.isAssignableFrom(type)) {
            provider(app, intent);
            return;
        }
        System.out.println("START " + intent);
        // The web content server stand-in, which the app's top-JSON setting then points at.
        if (!System.getProperty("webcontent", "").isEmpty()) {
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
            String url = server.start(0);
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TOP_JSON_URL", url).commit();
            System.out.println("WEB CONTENT SERVER " + url);
        }
        // The console stand-in, which the discovery setting then points at (this machine, not the LAN).
        if (!System.getProperty("console", "").isEmpty()) {
            String[] c = System.getProperty("console").split(",");
            new console.ConsoleStandIn(c[0], c.length > 1 ? c[1] : "", c.length > 2 ? c[2] : "", System.out::println).start();
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(com.ralverio.companionutil.DiscoveryConfig.KEY, "127.0.0.1").commit();
        }
        // The app's settings as a run points them (default SharedPreferences), e.g. TOP_JSON_URL.
        for (String pref : System.getProperty("prefs", "").split(",")) {
            if (pref.contains("=")) {
                android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString(pref.substring(0, pref.indexOf('=')), pref.substring(pref.indexOf('=') + 1)).commit();
            }
        }
        if (!System.getProperty("qualifiers", "").isEmpty()) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        if (Activity.class.isAssignableFrom(type)) {
            // As the host, start the screens the app starts (a router's next screen), a few deep.
            for (int hop = 0; intent != null && hop < 4; hop++) {
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                ShadowLooper.idleMainLooper();
                System.out.println("SCREEN " + activity.getClass().getName() + " finishing=" + activity.isFinishing()
                        + " orientation=" + activity.getRequestedOrientation());
                print(activity.getWindow().getDecorView(), "  ");
                if (hop == 0 && !System.getProperty("page", "").isEmpty()) {
                    page(activity, new org.json.JSONArray(System.getProperty("page")));
                }
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent == null) {
                    intent = shadowOf(activity).getNextStartedActivity();
                }
                if (intent != null) {
                    System.out.println("STARTED " + intent + " extras=" + extras(intent));
                    if (intent.getComponent() == null) {
                        break;
                    }
                }
            }
        } else if (Service.class.isAssignableFrom(type) && !System.getProperty("invoke", "").isEmpty()) {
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
            String name = next.getComponent() != null ? next.getComponent().getClassName()
                    : pm.resolveService(next, 0).serviceInfo.name;
            startService(Class.forName(name), next);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void startService(Class<?> type, Intent intent) throws InterruptedException {
        Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1).get();
        System.out.println("SERVICE " + service.getClass().getName() + " started");
        // Services such as Firebase's handle their intent on a thread of their own.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
    }

    /** A content provider as another app uses it: --action query/insert/update/delete, --data its uri, --extras the
     *  values (insert, update) or the selection's column=value pairs (query, update with where.COLUMN, delete). */
    private static void provider(Context app, Intent intent) {
        android.content.ContentResolver resolver = app.getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        StringBuilder where = new StringBuilder();
        java.util.List<String> args = new java.util.ArrayList<>();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        for (String key : new java.util.TreeSet<>(extras.keySet())) {
            boolean selects = key.startsWith("where.") || !"insert".equals(intent.getAction()) && !"update".equals(intent.getAction());
            if (selects) {
                where.append(where.length() == 0 ? "" : " AND ").append(key.replace("where.", "")).append("=?");
                args.add(extras.getString(key));
            } else {
                values.put(key, extras.getString(key));
            }
        }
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
     * WebViewClient that the page finished, {"alert":MESSAGE} hands its WebChromeClient the page's JS alert,
     * {"wait":MS} lets the app run. After each step it prints what the screen sent back: the page loads and scripts
     * it ran (LOAD, SCRIPT), the screens it started (STARTED) and the dialog it shows (DIALOG).
     */
    private static void page(Activity activity, org.json.JSONArray steps) throws Exception {
        android.webkit.WebView view = webView(activity.getWindow().getDecorView());
        if (view == null) {
            System.out.println("PAGE no web view");
            return;
        }
        org.robolectric.shadows.ShadowWebView engine = shadowOf(view);
        String load = engine.getLastLoadedUrl();
        String script = engine.getLastEvaluatedJavascript();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < steps.length(); i++) {
            org.json.JSONObject step = steps.getJSONObject(i);
            System.out.println("STEP " + step);
            if (step.has("finished")) {
                view.getWebViewClient().onPageFinished(view, step.getString("finished"));
            } else if (step.has("alert")) {
                android.webkit.JsResult result = new android.webkit.JsResult(r -> System.out.println("ALERT answered " + r.getResult()));
                System.out.println("ALERT taken=" + view.getWebChromeClient().onJsAlert(view, view.getUrl(), step.getString("alert"), result));
            } else if (step.has("navigate")) {
                System.out.println("NAVIGATE " + step.getString("navigate") + " overridden="
                        + view.getWebViewClient().shouldOverrideUrlLoading(view, step.getString("navigate")));
            } else if (step.has("serve")) {
                // The engine loads the page from the sign-in server stand-in (the address of the page's host here), with the
                // browser's session cookies, and hands the server's redirect to the screen's client.
                Uri page = Uri.parse(load);
                javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(
                        signInServer + page.getEncodedPath() + "?" + page.getEncodedQuery()).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("Cookie", session);
                String location = c.getHeaderField("Location");
                System.out.println("SERVED " + c.getResponseCode() + " " + location);
                if (location != null) {
                    System.out.println("NAVIGATE " + location + " overridden=" + view.getWebViewClient().shouldOverrideUrlLoading(view, location));
                }
            } else if (step.has("wait")) {
                for (long end = System.currentTimeMillis() + step.getLong("wait"); System.currentTimeMillis() < end; ) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                }
            }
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
                System.out.println("DIALOG " + (dialog instanceof android.app.AlertDialog
                        ? shadowOf((android.app.AlertDialog) dialog).getMessage() : String.valueOf(dialog)));
            }
        }
    }

    private static android.webkit.WebView webView(View view) {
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

    private static String signInServer;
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
        signinserver.SignInServer server = new signinserver.SignInServer(System.out::println);
        signInServer = server.start(0);
        System.out.println("SIGN-IN SERVER " + signInServer);
        javax.net.ssl.SSLSocketFactory trust = new okhttp3.tls.HandshakeCertificates.Builder()
                .addTrustedCertificate(server.certificate.certificate()).build().sslSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(trust);
        javax.net.ssl.HttpsURLConnection login = (javax.net.ssl.HttpsURLConnection) new java.net.URL(signInServer + "/login?user=alice&return=/").openConnection();
        login.setInstanceFollowRedirects(false);
        for (String cookie : login.getHeaderFields().get("Set-Cookie")) {
            session += (session.isEmpty() ? "" : "; ") + cookie.substring(0, cookie.indexOf(';'));
        }
        final com.draratro.snei.np.android.sso.service.CallerAllowList allowList =
                com.draratro.snei.np.android.sso.service.ConfigHolder.getConfig().getAllowList();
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
        Bundle request = new Bundle();
        String[] code = {""};
        for (String one : System.getProperty("dispatch").split(";")) {
            for (String pair : one.split(",")) {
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
            java.util.concurrent.LinkedBlockingQueue<Bundle> answers = new java.util.concurrent.LinkedBlockingQueue<>();
            com.draratro.snei.np.android.sso.share.service.SsoServiceResponse callback = new com.draratro.snei.np.android.sso.share.service.SsoServiceResponse(
                    new com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse.Stub() {
                        @Override
                        public void onResponse(Bundle req, Bundle response) {
                            System.out.println("RESPONSE " + extras(new Intent().putExtras(response)));
                            code[0] = response.getString("3Rc", code[0]);
                            answers.add(response);
                        }
                    });
            request.putParcelable("TnA", callback);
            Bundle answer = service.dispatch(new Bundle(request));
            System.out.println("DISPATCH " + (answer == null ? null : extras(new Intent().putExtras(answer))));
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
                page(activity, new org.json.JSONArray(System.getProperty("page", "[]")));
                answers.poll(2, java.util.concurrent.TimeUnit.SECONDS);
                System.out.println("SCREEN finishing=" + activity.isFinishing());
            }
        }
        server.shutdown();
    }

    /** A caller binds the SSO service with the intent and invokes it with --invoke's key=value pairs (kxl and Z3v as
     *  numbers), handing its callback under "TnA"; prints the immediate answer (INVOKE) and the callback's (RESPONSE). */
    private static void invoke(Class<?> type, Intent intent) throws Exception {
        Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().bind().get();
        com.draratro.snei.np.android.sso.share.service.ISsoService sso =
                com.draratro.snei.np.android.sso.share.service.ISsoService.Stub.asInterface(service.onBind(intent));
        Bundle request = new Bundle();
        for (String pair : System.getProperty("invoke").split(",")) {
            String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (key.equals("kxl") || key.equals("Z3v")) {
                request.putInt(key, Integer.parseInt(value));
            } else {
                request.putString(key, value);
            }
        }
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
        if (answer != null && answer.getInt("M8j") != 0 && !answered.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            System.out.println("NO RESPONSE within five seconds");
        }
    }

    private static String extras(Intent intent) {
        java.util.Map<String, Object> map = new java.util.TreeMap<>();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                map.put(key, intent.getExtras().get(key));
            }
        }
        return map.toString();
    }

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

    private static String idName(View view) {
        try {
            return view.getResources().getResourceName(view.getId());
        } catch (RuntimeException e) {
            return "0x" + Integer.toHexString(view.getId());
        }
    }
}
