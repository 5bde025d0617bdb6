/*
 * Drives the old native app's activities, signed-in user provider, push services, web view screen
 * and page storage through their real lifecycles under Robolectric, and reads the results back
 * from the shadows. The helpers build view intents and take the next started activity or service
 * from the application shadow, so each start is consumed once it has been checked. Push tests
 * depend on order: signIn must store a user row and a registration id before a push is expected to
 * show. The web view tests share the webView field that startWebview sets, which the polling and
 * alert helpers then read. Static switches on CustomApplication are turned back off in a finally
 * block so later tests start with them off.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alvilia.psxandroid.activity.DebugMainActivity;
import com.alvilia.psxandroid.activity.LaunchFromMessengerActivity;
import com.alvilia.psxandroid.activity.LaunchFromOtherActivity;
import com.alvilia.psxandroid.activity.NeedRestartActivity;
import com.alvilia.psxandroid.activity.SelectActivity;
import com.alvilia.psxandroid.activity.TopActivity;
import com.alvilia.psxandroid.activity.TwitterRedirectActivity;
import com.alvilia.psxandroid.activity.WebviewActivity;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.gcm.GcmInformation;
import com.alvilia.psxandroid.gcm.GcmMessageListenerService;
import com.alvilia.psxandroid.gcm.GcmNotificationService;
import com.alvilia.psxandroid.gcm.GcmPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The old native app's entry screens, debug and restart screens, signed-in user provider and push
 * notifications, through their own classes; then the rules (command routing, notification ids).
 */
@RunWith(RobolectricTestRunner.class)
public class OldNativeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started(Class<? extends Activity> type, Intent intent) {
        Robolectric.buildActivity(type, intent).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The intent names its target class in package com.alvilia.psxandroid, so it reaches that
     * class by name and is not resolved by its URI scheme.
     */
    private static Intent view(Class<?> type, String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("com.alvilia.psxandroid", type.getName());
    }

    /**
     * The reduce keeps the last ERROR-level message logged under the tag, and the result is ""
     * when there is none, so an empty result means no error was logged.
     */
    private static String lastError(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == android.util.Log.ERROR).map(l -> l.msg)
                .reduce((a, b) -> b).orElse("");
    }

    // Jobs

    @Test
    public void messengerLinkStartsVariousViewWithItsExtrasAsJson() throws Exception {
        Intent next = started(LaunchFromMessengerActivity.class,
                view(LaunchFromMessengerActivity.class, "com.alvilia.psxandroid.scecompcall://launch-various-view").putExtra("page", "a/\"b\""));
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("scecompcall://launchVariousView", next.getStringExtra("url"));
        assertEquals("{\"page\":\"a/\\\"b\\\"\"}", URLDecoder.decode(next.getStringExtra("jsonData"), "UTF-8"));
        // Any host other than launch-various-view starts nothing, so started returns null.
        assertNull(started(LaunchFromMessengerActivity.class, view(LaunchFromMessengerActivity.class, "com.alvilia.psxandroid.scecompcall://other")));
    }

    @Test
    public void otherAppLinksAndNotificationTapsStartTheirViews() throws Exception {
        // The %22 in the query is decoded to a quote and then escaped again in the JSON, so
        // oid=x%22y arrives as {"oid":"x\"y"}.
        Intent next = started(LaunchFromOtherActivity.class, view(LaunchFromOtherActivity.class, "com.alvilia.psxandroid.scecompcall://userProfile?oid=x%22y"));
        assertEquals("scecompcall://launchMainViewForUserProfile", next.getStringExtra("url"));
        assertEquals("{\"oid\":\"x\\\"y\"}", URLDecoder.decode(next.getStringExtra("jsonData"), "UTF-8"));
        next = started(LaunchFromOtherActivity.class, view(LaunchFromOtherActivity.class, "com.alvilia.psxandroid.scecompcall://notification")
                .putExtra("NOTIFICATION_KIND", "2"));
        assertEquals("scecompcall://launchMainViewFromPushNotification", next.getStringExtra("url"));
        next = started(LaunchFromOtherActivity.class, view(LaunchFromOtherActivity.class, "com.alvilia.psxandroid.scecompcall://notification")
                .putExtra("NOTIFICATION_KIND", "40"));
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        // The launch host with a query is not turned into a command either, so it also opens
        // TopActivity.
        next = started(LaunchFromOtherActivity.class, view(LaunchFromOtherActivity.class, "com.alvilia.psxandroid.scecompcall://launch?a=1"));
        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void debugScreenIsClosedOutsideADebugBuild() {
        Activity screen = Robolectric.buildActivity(DebugMainActivity.class,
                view(DebugMainActivity.class, "http://127.0.0.1:1/app/top.json")).setup().get();
        assertTrue(screen.isFinishing());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("TOP_JSON_URL"));
    }

    @Test
    public void restartScreenGoesToTheBackgroundOnBackAndTheTabletOneRotates() {
        Activity phone = Robolectric.buildActivity(NeedRestartActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.getRequestedOrientation());
        // The back key does not finish the restart screen: the screen stays alive and goes to the
        // background instead.
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(phone.isFinishing());
        // The tablet screen shares the simple name NeedRestartActivity, so it is named in full.
        // Unlike the phone one, it follows the sensor.
        Activity tablet = Robolectric.buildActivity(com.alvilia.psxandroid.activity.tablet.NeedRestartActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, tablet.getRequestedOrientation());
    }

    @Test
    public void signedInUserProviderKeepsOneRow() {
        // The provider keeps a single row. Insert returns the collection uri itself, not a row
        // uri. An update through row path "1" changes one row, the query then sees that one row
        // with the new name, and the delete by onlineId leaves none.
        ContentResolver resolver = app.getContentResolver();
        Uri users = Uri.parse("content://com.alvilia.psxandroid.provider.signinuser/users");
        ContentValues values = new ContentValues();
        values.put("onlineId", "user1");
        values.put("displayName", "User One");
        assertEquals(users, resolver.insert(users, values));
        values.put("displayName", "User 1");
        assertEquals(1, resolver.update(Uri.withAppendedPath(users, "1"), values, null, null));
        try (Cursor c = resolver.query(users, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("User 1", c.getString(c.getColumnIndex("displayName")));
        }
        assertEquals(1, resolver.delete(users, "onlineId=?", new String[] {"user1"}));
        try (Cursor c = resolver.query(users, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    // Push notifications and their ids

    private void signIn() {
        ContentValues values = new ContentValues();
        values.put("onlineId", "user1");
        app.getContentResolver().insert(Uri.parse("content://com.alvilia.psxandroid.provider.signinuser/users"), values);
        GcmPreferences.getPreferences(app).edit().putString("registration_id", "reg1").commit();
    }

    /**
     * ACTION_SHOW carries a GcmInformation parsed from a bundle shaped like a push payload (NID as
     * a string, OID, and NPARAM JSON with the eventId). The dismiss actions carry the tag and id
     * directly. handleIntent runs the service's work synchronously on the test thread.
     */
    private void push(String action, int id, String eventId) {
        Intent intent = new Intent(app, GcmNotificationService.class).setAction(action);
        if ("ACTION_SHOW".equals(action)) {
            Bundle b = new Bundle();
            b.putString("NID", String.valueOf(id));
            b.putString("OID", "user1");
            b.putString("NPARAM", "{\"eventId\":\"" + eventId + "\"}");
            GcmInformation info = new GcmInformation();
            info.parseBundle(app, b);
            intent.putExtra("KEY_GCM_INFORMATION", info);
        } else {
            intent.putExtra("KEY_GCM_TAG", eventId).putExtra("KEY_GCM_NOTIFICATION_ID", id);
        }
        Robolectric.buildIntentService(GcmNotificationService.class, intent).handleIntent();
    }

    /**
     * Lists the active notifications as tag:id, sorted and comma-joined; an untagged one prints as
     * null, as in "e1:34,null:1".
     */
    private String shown() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return Arrays.stream(nm.getActiveNotifications()).map(n -> n.getTag() + ":" + n.getId()).sorted()
                .collect(Collectors.joining(","));
    }

    @Test
    public void notificationsAreShownForTheSignedInUserAndDismissed() {
        // This push comes before signIn, so nothing is shown.
        push("ACTION_SHOW", 2, "e1");
        assertEquals("", shown());
        signIn();
        // Ids 1 and 34 share eventId e1, yet 1 is posted without a tag while 34 is posted under
        // e1, so whether a tag is used depends on the id.
        push("ACTION_SHOW", 1, "e1");
        push("ACTION_SHOW", 34, "e1");
        assertEquals("e1:34,null:1", shown());
        StatusBarNotification n = app.getSystemService(NotificationManager.class).getActiveNotifications()[0];
        assertEquals("gcm", n.getNotification().getChannelId());
        push("ACTION_DISMISS", 34, "e1");
        assertEquals("null:1", shown());
        push("ACTION_DISMISS_ALL", 0, null);
        assertEquals("", shown());
    }

    /**
     * The old FCM listener (compiled, not registered): a push for the signed-in user goes to the
     * page while WebviewActivity shows it (CustomApplication's push gating), else to the
     * notifications; a push for another user is dropped.
     */
    @Test
    public void pushesGoToThePageWhileItShowsElseToTheNotifications() {
        signIn();
        GcmMessageListenerService listener = Robolectric.setupService(GcmMessageListenerService.class);
        // With the gating switches off, the push is handed on to GcmNotificationService as a
        // started service.
        listener.onMessageReceived(pushMessage("7", "user1"));
        assertEquals(GcmNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With both switches on, pushes go to the page as a broadcast instead. The finally block
        // turns the static switches off again even when a push throws.
        CustomApplication.setGcmEnabled(true);
        CustomApplication.setPushEnabled(true);
        try {
            listener.onMessageReceived(pushMessage("8", "user1"));
            listener.onMessageReceived(pushMessage("9", "user2"));
        } finally {
            CustomApplication.setGcmEnabled(false);
            CustomApplication.setPushEnabled(false);
        }
        // Neither push 8 nor push 9 started the notification service.
        assertNull(shadowOf(app).getNextStartedService());
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Push 9 is for user2 and is dropped, so the last broadcast is still push 8's, carrying
        // OID user1.
        assertEquals("com.alvilia.psxandroid.NOTIFICATION_RECEIVE_ACTION", sent.get(sent.size() - 1).getAction());
        assertEquals("user1", sent.get(sent.size() - 1).getStringExtra("OID"));
        // The information of a delivered push is kept on CustomApplication under its notification
        // id, and nothing is kept for the dropped push 9.
        assertEquals(8, CustomApplication.getGcmInformation(8).notificationId);
        assertNull(CustomApplication.getGcmInformation(9));
    }

    /**
     * NID and OID are strings in the data bundle, just as GcmInformation reads them in push().
     */
    private static RemoteMessage pushMessage(String id, String onlineId) {
        Bundle data = new Bundle();
        data.putString("NID", id);
        data.putString("OID", onlineId);
        return new RemoteMessage(data);
    }

    /** The push registration is removed from the push server (the setting PUSH_SERVER_URL), its online id forgotten; a new token registers again. */
    @Test
    public void pushRegistrationIsRemovedFromThePushServer() throws Exception {
        // The server queues one empty response for the single unregister request.
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.enqueue(new okhttp3.mockwebserver.MockResponse());
        server.start();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PUSH_SERVER_URL", server.url("/push").toString()).commit();
        // The stored registration id and online id become the form body of the unregister request.
        GcmPreferences.getPreferences(app).edit().putString("registration_id", "reg1").putString("online_id", "user1").commit();
        Robolectric.buildIntentService(com.alvilia.psxandroid.gcm.GcmRegistrationService.class,
                new Intent("ACTION_UNREGISTER")).create().handleIntent();
        // Waits up to five seconds for the request, since the service may send it after
        // handleIntent returns.
        okhttp3.mockwebserver.RecordedRequest request = server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("POST /push/unregister registrationId=reg1&onlineId=user1",
                request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        // After unregistering, the online id reads back as an empty string.
        assertEquals("", GcmPreferences.getOnlineId(app));
        server.shutdown();
        // A new token (the old token listener's call) registers again.
        Robolectric.setupService(com.alvilia.psxandroid.gcm.GcmInstanceIdListenerService.class).onTokenRefresh();
        assertEquals("ACTION_UPDATER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aNotificationReplacesTheOthersOfItsGroupUnderTheSameTag() {
        signIn();
        push("ACTION_SHOW", 10, "e1");
        push("ACTION_SHOW", 11, "e2");
        push("ACTION_SHOW", 12, "e1");
        assertEquals("e1:12,e2:11", shown());
        push("ACTION_SHOW", 47, "e3");
        push("ACTION_SHOW", 55, "e3");
        assertEquals("e1:12,e2:11,e3:55", shown());
    }

    /** WebviewActivity, its top JSON and pages from the web content stand-in (TOP_JSON_URL), and what it sent the page. */
    private WebView webView;

    /**
     * Port 0 lets the content server pick a free port, and its url is stored as TOP_JSON_URL
     * before the activity reads it. The shadow WebView loads no pages, so onPageFinished for
     * about:blank is fired by hand to let the screen go on to its top JSON.
     */
    private WebviewActivity startWebview(webcontent.WebContentServer server, Intent intent) throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TOP_JSON_URL", server.start(0)).commit();
        Start.online(app, false);
        // the companion library's services answer the screen's binds (Robolectric hands a null binder)
        Start.bindConnectService(app);
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        webView = activity.findViewById(com.alvilia.psxandroid.R.id.main_webview);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        return activity;
    }

    /**
     * Polls up to 250 times at 20 ms (about five seconds), idling the main looper each round so
     * posted work runs. It returns the first loaded url with the prefix; otherwise it returns the
     * last loaded url, so the caller's assertion shows what was loaded.
     */
    private String waitForLoad(String prefix) throws Exception {
        for (int i = 0; i < 250; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            Thread.sleep(20);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Works the same way as waitForLoad, but for the last evaluated JavaScript that contains part.
     */
    private String waitForScript(String part) throws Exception {
        for (int i = 0; i < 250; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(part)) {
                return script;
            }
            Thread.sleep(20);
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private boolean alert(String message) {
        return shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getUrl(), message, new android.webkit.JsResult(r -> { }));
    }

    @Test
    public void webviewScreenLoadsTheTopJsonsContentAndAnswersThePage() throws Exception {
        webcontent.WebContentServer server = new webcontent.WebContentServer(line -> { });
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("isLaunch", true).putExtra("launchType", "notification")
                .putExtra("NOTIFICATION_KIND", "5").putExtra("OID", "user1").putExtra("NPARAM", "{\"eventId\":\"e1\"}");
        startWebview(server, intent);
        assertTrue(waitForLoad("http://localhost").endsWith("/web/index.html"));
        assertTrue(alert("scecompcall://returnLaunchFrom"));
        String answer = waitForScript("setResultForGetLaunchFrom");
        assertTrue(answer, answer.contains("setResultForGetLaunchFrom('notification','5','user1'"));
        assertTrue(alert("scecompcall://startApplication"));
        assertTrue(alert("scecompcall://getDeviceConfiguration"));
        assertTrue(waitForScript("setResultForGetDeviceConfiguration").contains("isTablet=false"));
        assertFalse(alert("not a command"));
    }

    /** A 503 of the top JSON shows the message of its body (maintenance), not the general error. */
    @Test
    public void theServersUnavailableMessageIsShown() throws Exception {
        webcontent.WebContentServer server = new webcontent.WebContentServer(line -> { });
        // Setting unavailable makes the server answer the top JSON with a 503 whose body is this
        // text.
        server.unavailable = "Under maintenance";
        startWebview(server, new Intent(app, WebviewActivity.class));
        String text = "The online service is under maintenance.";
        // Polls until the latest dialog's view holds the maintenance text; Start.find returns null
        // while it is absent.
        for (int i = 0; i < 250 && Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /** The Twitter sign-in: the page's oauthTwitter opens the authorization page (Twitter's OAuth at the test's own
     *  server, through twitter4j's configuration); the callback's verifier reaches the running main screen, which gets
     *  the access token with it and tells the page. */
    @Test
    public void twitterCallbackHandsTheVerifierToTheMainScreen() throws Exception {
        okhttp3.mockwebserver.MockWebServer twitter = new okhttp3.mockwebserver.MockWebServer();
        // Two responses are queued in the order the flow asks for them: first the request token,
        // then the access token.
        twitter.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("oauth_token=rt&oauth_token_secret=rs&oauth_callback_confirmed=true"));
        twitter.enqueue(new okhttp3.mockwebserver.MockResponse().setBody("oauth_token=1-at&oauth_token_secret=as&user_id=1&screen_name=p1"));
        twitter.start();
        // twitter4j reads these system properties, so each of the three OAuth endpoints points at
        // /oauth/<name> on the test server.
        System.setProperty("twitter4j.oauth.consumerKey", "key");
        System.setProperty("twitter4j.oauth.consumerSecret", "secret");
        for (String name : new String[] {"requestToken", "authorization", "accessToken"}) {
            System.setProperty("twitter4j.oauth." + name + "URL", twitter.url("/oauth/" + name).toString());
        }
        WebviewActivity activity = startWebview(new webcontent.WebContentServer(line -> { }), new Intent(app, WebviewActivity.class));
        waitForLoad("http://localhost");
        assertTrue(alert("scecompcall://oauthTwitter"));
        // The authorization page is opened from work off the main thread, so this loop only sleeps
        // until a started activity appears.
        for (int i = 0; i < 250 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(twitter.url("/oauth/authorization").toString()));
        // The callback screen passes the oauth_verifier on to WebviewActivity, and onNewIntent is
        // then called through reflection because it is protected on Activity.
        Intent next = started(TwitterRedirectActivity.class, view(TwitterRedirectActivity.class, "com.alvilia.psxandroid.scecompcall://twitter?oauth_verifier=v1"));
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "onNewIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, next));
        assertTrue(waitForScript("setResultForOAuthTwitter").contains("setResultForOAuthTwitter('RESULT_OK')"));
        // The first recorded request is the request-token call and is skipped; the second carries
        // the verifier in its body.
        twitter.takeRequest();
        assertEquals("oauth_verifier=v1", twitter.takeRequest().getBody().readUtf8());
        twitter.shutdown();
    }

    /** The version gate: an app older than the top JSON's lowest version shows the update screen instead of the content. */
    @Test
    public void anOlderAppThanTheTopJsonAllowsGetsTheUpdateScreen() throws Exception {
        webcontent.WebContentServer server = new webcontent.WebContentServer(line -> { });
        // A lowest version of 99.0.0 is above the app's own version, so the version gate applies.
        server.minAppVersion = "99.0.0";
        WebviewActivity activity = startWebview(server, new Intent(app, WebviewActivity.class));
        for (int i = 0; i < 250 && activity.findViewById(com.alvilia.psxandroid.R.id.main_webview) != null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(activity.findViewById(com.alvilia.psxandroid.R.id.main_webview));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    // Command routing

    @Test
    public void selectActivityRoutesEachCommandToItsScreen() {
        String[][] routes = {
            {"scecompcall://showMainView", "BackWebviewActivity"},
            {"scecompcall://launchMainView?hash=top", "BackWebviewActivity"},
            {"scecompcall://launchSubView?id=1&url=https://a.example/", "BackWebviewActivity"},
            {"scecompcall://launchInAppView?url=https://a.example/", "BackWebviewActivity"},
            {"scecompcall://launchSecondScreen", "BackWebviewActivity"},
            {"scecompcall://launchMainViewFromOtherApp", "WebviewActivity"},
            {"scecompcall://launchVariousView", "WebviewActivity"},
        };
        for (String[] route : routes) {
            ShadowLog.clear();
            Robolectric.buildActivity(SelectActivity.class, new Intent(app, SelectActivity.class)
                    .putExtra("url", route[0]).putExtra("from", "test")).setup();
            assertEquals(route[0], "com.alvilia.psxandroid.activity." + route[1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        ShadowLog.clear();
        // An unknown command logs no error under SelectActivity and starts nothing.
        Robolectric.buildActivity(SelectActivity.class, new Intent(app, SelectActivity.class).putExtra("url", "scecompcall://unknown")).setup();
        assertEquals("", lastError("SelectActivity"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // The page's commands

    @Test
    public void pageCommandsReachTheirHooksOnceAndMalformedOnesAreIgnored() {
        java.util.List<String> calls = new java.util.ArrayList<>();
        // Page overrides the hooks of BaseWebChromeClient to record calls. isIndicateIgnored skips
        // a command equal to lastActionUrl, and the signin hook resets lastActionUrl to "" so that
        // a repeated signin runs again.
        class Page extends com.alvilia.psxandroid.BaseWebChromeClient {
            void alert(String message) { handleInternalAction(message); }
            @Override protected boolean isIndicateIgnored(String url) { return lastActionUrl.equals(url); }
            @Override protected void insertStaticStorage(String url) { calls.add("insert " + url); }
            @Override protected void internalActionSignin(String url) { calls.add("signin"); lastActionUrl = ""; }
            @Override protected void openSelectActivity(String url) { calls.add("select " + url); }
        }
        Page bridge = new Page();
        // Trace: the repeated insertStaticStorage is recorded once, both signins are recorded,
        // showSubView goes to openSelectActivity, and the url without // as well as the unknown
        // command record nothing.
        bridge.alert("scecompcall://insertStaticStorage?key=a&data=1");
        bridge.alert("scecompcall://insertStaticStorage?key=a&data=1");
        bridge.alert("scecompcall://signin");
        bridge.alert("scecompcall://signin");
        bridge.alert("scecompcall://showSubView?id=2");
        bridge.alert("scecompcall:nothing");
        bridge.alert("scecompcall://noSuchCommand");
        assertEquals("[insert scecompcall://insertStaticStorage?key=a&data=1, signin, signin, select scecompcall://showSubView?id=2]",
                calls.toString());
    }

    // Stored values of the page

    @Test
    @Config(instrumentedPackages = "com.alvilia.psxandroid.storage") // its clock is the host's, which the test moves on
    public void storedValuesExpireAndNeedTheKeyTheyWereStoredUnder() throws Exception {
        // A cipher is built under key name db-key-1, and the store is created for type "friends".
        com.alvilia.psxandroid.storage.StorageCipher cipher = new com.alvilia.psxandroid.storage.StorageCipher(app, "db-key-1");
        com.alvilia.psxandroid.storage.StaticStorage store = com.alvilia.psxandroid.storage.StaticStorageFactory.create(app, "friends");
        store.insert(new com.alvilia.psxandroid.storage.StorageItem(cipher.getKeyId(), "kept", "json", cipher.encrypt("a".getBytes())));
        // The trailing 1 gives the "hour" item a lifetime, while "kept" has none. After the clock
        // moves on 61 minutes, only "kept" remains.
        store.insert(new com.alvilia.psxandroid.storage.StorageItem(cipher.getKeyId(), "hour", "json", cipher.encrypt("b".getBytes())), 1);
        assertEquals("b", new String(cipher.decrypt(store.get("hour", cipher.getKeyId()).getData())));
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(61));
        assertNull(store.get("hour", cipher.getKeyId()));
        assertEquals("json", store.get("kept", cipher.getKeyId()).getTag());
        com.alvilia.psxandroid.storage.StorageCipher other = new com.alvilia.psxandroid.storage.StorageCipher(app, "db-key-2");
        // A lookup under another key id finds nothing, and data written under db-key-1 does not
        // decrypt with db-key-2's cipher.
        assertNull(store.get("kept", other.getKeyId()));
        assertNull(other.decrypt(store.get("kept", cipher.getKeyId()).getData()));
        // deleteInvalid with db-key-2's id removes the items stored under db-key-1.
        store.deleteInvalid(other.getKeyId());
        assertNull(store.get("kept", cipher.getKeyId()));
        // The type "no/type" yields no store.
        assertNull(com.alvilia.psxandroid.storage.StaticStorageFactory.create(app, "no/type"));
    }
}
