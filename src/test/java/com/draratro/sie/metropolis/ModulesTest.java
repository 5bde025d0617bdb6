/*
 * Calls each native module through MainApplication's packages via JsSide, the way JavaScript
 * would, and checks the strings it records. JsSide's out list gathers every answer, event,
 * broadcast and start in order. Tests that make several calls on one JsSide therefore read later
 * answers at higher indexes, or clear the list first. Asynchronous modules are polled with settle
 * or a local loop. Device state (package manager, notifications, media store, power manager) is
 * arranged through Robolectric shadows before the call, and files go in a per-test temporary
 * folder.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import app.device.AppInfo;
import app.perf.AppStartTracker;
import app.sso.SessionManager;
import app.telemetry.TelemetryClient;

import com.alvilia.psxandroid.activity.TopActivity;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.google.firebase.FirebaseApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.List;

/**
 * Each module job, called through MainApplication's own packages as JavaScript calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ModulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static JsSide js() throws Exception {
        // A null activity means modules that need a current activity see none.
        return new JsSide(RuntimeEnvironment.getApplication(), null);
    }

    /** With a current activity launched by the intent (a plain one: see deepLinksPassOnlyTheAllowList). */
    private static JsSide js(Intent launch) throws Exception {
        // setup() runs the full lifecycle so the activity is resumed when modules look for the
        // current one.
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        return new JsSide(RuntimeEnvironment.getApplication(), activity);
    }

    private static Object constants(JsSide js, String module) {
        // Constants are read straight from the module object rather than through a call, so
        // nothing is added to js.out.
        return ((BaseJavaModule) js.module(module)).getConstants();
    }

    @Test
    public void exitAppFinishesTheScreenAndEndsTheProcess() throws Exception {
        // Clears the shadow's record so that wasKilled below reflects only this test.
        ShadowProcess.clearKilledProcesses();
        // exitAndRemoveApp only finishes the screen; exitApp also kills the process, which the
        // second list and the pid check show.
        assertEquals(List.of("FINISHED Activity"), js(new Intent()).call("ExitApp", "exitAndRemoveApp", "[]"));
        assertEquals(List.of("FINISHED Activity", "KILLED this process"), js(new Intent()).call("ExitApp", "exitApp", "[]"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void telemetryFromJavaScriptComesBackAsALoadTimeEvent() throws Exception {
        // The arguments are a list of timings and a payload map; the numbers come back as doubles
        // in the event.
        List<String> out = js().call("NativeTelemetryEventEmitter", "sendLoadTimeDebug", "[[1,2],{\"screen\":\"home\"}]");
        assertEquals("EVENT [NATIVE_LOAD_TIME, {payload={screen=home}, timings=[1.0, 2.0]}]", out.get(0));
    }

    @Test
    public void startTelemetryReachesJavaScriptWithTheSessionAccount() throws Exception {
        JsSide js = js();
        // get() without setup() builds the activity without running its lifecycle; it only serves
        // as the context for telemetry.
        Activity activity = Robolectric.buildActivity(TopActivity.class).get();
        TelemetryClient.getInstance().initialize(activity, SessionManager.getSession(), new AppInfo(activity));
        TelemetryClient.getInstance().sendTelemetry(js);
        assertTrue(js.out.get(0), js.out.get(0).startsWith("EVENT [NATIVE_LOAD_TIME, {payload={"));
        // The event's payload must carry the same account id as the shared session.
        assertTrue(js.out.get(0), js.out.get(0).contains("accountId=" + SessionManager.getSession().getAccountId()));
    }

    @Test
    public void lockScreenAnswersWhetherTheDeviceIsSecured() throws Exception {
        // A Robolectric device has no lock screen set by default, hence false.
        assertEquals("RESOLVE [false]", js().call("LockScreen", "isLockScreenEnabled", "[]").get(0));
    }

    /**
     * Waits up to 40 × 50 ms, about 2 seconds, for the first answer; it returns the live list,
     * which later calls keep adding to.
     */
    private static List<String> settle(JsSide js) throws InterruptedException {
        for (int i = 0; i < 40 && js.out.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return js.out;
    }

    @Test
    public void thumbnailsArePngFilesOfTheImageOrTheDefault() throws Exception {
        String local = folder.getRoot() + "/local.png";
        // Writes the ic_first drawable as a PNG at the given path; the decoded image must be 96
        // pixels wide.
        assertEquals("RESOLVE [" + local + "]", settle(callOn(js(), "ThumbnailImageCreator", "createLocalImage", "[\"ic_first\",\"" + local + "\"]")).get(0));
        Bitmap bitmap = BitmapFactory.decodeFile(local);
        assertEquals(96, bitmap.getWidth());

        String avatar = folder.getRoot() + "/avatar.png";
        // The file URI points at a file that does not exist, so the module must still write a
        // non-empty default image.
        String missing = new File(folder.getRoot(), "none.png").toURI().toString();
        assertEquals("RESOLVE [" + avatar + "]", settle(callOn(js(), "ThumbnailImageCreator", "createAvatarImage", "[\"" + missing + "\",\"" + avatar + "\"]")).get(0));
        assertTrue(new File(avatar).length() > 0);

        // An unknown resource name is rejected with the name quoted in the message.
        assertEquals("REJECT [java.lang.Exception: Invalid resourceName: nope]",
                settle(callOn(js(), "ThumbnailImageCreator", "createLocalImage", "[\"nope\",\"" + local + "\"]")).get(0));
    }

    private static JsSide callOn(JsSide js, String module, String method, String args) throws Exception {
        // Returns the same JsSide so that settle can poll its output.
        js.call(module, method, args);
        return js;
    }

    @Test
    public void onlyTheTrayModuleWithoutAVersionCheckClosesTheShadeOnApi35() throws Exception {
        // One module answers by broadcasting CLOSE_SYSTEM_DIALOGS; NotificationDrawer, in the same
        // environment, records nothing at all.
        assertEquals(List.of("BROADCAST Intent { act=android.intent.action.CLOSE_SYSTEM_DIALOGS }"),
                js().call("CloseNotificationTray", "close", "[]"));
        assertEquals(List.of(), js().call("NotificationDrawer", "close", "[]"));
    }

    @Test
    public void theLaunchNotificationKeepsOnlyItsFourKeys() throws Exception {
        Bundle notification = new Bundle();
        notification.putString("title", "hi");
        // Besides the two kept keys, the intent carries notifee_event_type as a String and an
        // unrelated key; neither appears in the answer, and the id comes back as 7.0.
        Intent launch = new Intent().putExtra("notification_id", 7).putExtra("notification", notification)
                .putExtra("notifee_event_type", "wrong type").putExtra("other", 1);
        assertEquals("RESOLVE [{notification={title=hi}, notification_id=7.0}]", js(launch).call("InitialNotification", "get", "[]").get(0));
    }

    @Test
    public void activeNotificationsAreListedAndFoundByGroup() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Bundle extras = new Bundle();
        extras.putString("nid", "n1");
        // Posts a group summary with tag "tag" and id 3, whose extras hold nid; findGroup must
        // report it with that data and id.
        manager.notify("tag", 3, new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setGroup("party")
                .setGroupSummary(true).setExtras(extras).build());
        String found = js().call("NotificationFinder", "findGroup", "[\"party\"]").get(0);
        assertTrue(found, found.startsWith("RESOLVE [{id=party, notifications=[{"));
        assertTrue(found, found.contains("isGroupSummary=true") && found.contains("data={nid=n1}") && found.contains("id=3.0"));
        // A group with no active notifications gives null rather than an empty group.
        assertEquals("RESOLVE [null]", js().call("NotificationFinder", "findGroup", "[\"other\"]").get(0));
    }

    @Test
    public void notifeeIntentsAreForwardedToItsReceiverService() throws Exception {
        Intent press = new Intent("app.notifee.core.ReceiverService.PRESS_INTENT").putExtra("notification", "n");
        List<String> out = js(press).call("NotificationService", "start", "[]");
        // A notifee press intent is restarted as a service intent aimed at notifee's
        // ReceiverService; an intent with any other action starts nothing.
        assertTrue(out.toString(), out.get(0).startsWith("STARTED service Intent { act=app.notifee.core.ReceiverService.PRESS_INTENT cmp=com.alvilia.psxandroid/app.notifee.core.ReceiverService"));
        assertEquals(List.of(), js(new Intent("other").putExtra("notification", "n")).call("NotificationService", "start", "[]"));
    }

    @Test
    public void customTabsOpenAValidUrlAndRejectAnEmptyOne() throws Exception {
        List<String> out = js(new Intent()).call("CustomTabsManager", "openURL", "[\"https://example.com/x\",{\"enableUrlBarHiding\":true}]");
        // The first recorded entry is the promise's answer and the second is the view intent for
        // the URL.
        assertEquals("RESOLVE [true]", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("STARTED activity Intent { act=android.intent.action.VIEW dat=https://example.com/"));
        // An empty URL is rejected with the module's argument exception, and the message ends with
        // the empty URL.
        assertEquals("REJECT [com.facebook.react.bridge.JSApplicationIllegalArgumentException: Invalid URL: ]",
                js(new Intent()).call("CustomTabsManager", "openURL", "[\"\",{}]").get(0));
    }

    @Test
    public void theDatabaseKeyIsKeptUntilRemoved() throws Exception {
        JsSide js = js();
        List<String> out = js.call("KeyGenerator", "get", "[]");
        // The key must be 64 numbers: 63 followed by ", " and a last one, all printed as doubles,
        // with info=android.
        assertTrue(out.get(0), out.get(0).matches("RESOLVE \\[\\{key=\\[(-?\\d+\\.0, ){63}-?\\d+\\.0], info=android}]"));
        js.call("KeyGenerator", "get", "[]");
        // A second get on the same JsSide returns the same key.
        assertEquals(out.get(0), out.get(1));
        js.call("KeyGenerator", "remove", "[]");
        js.call("KeyGenerator", "get", "[]");
        // out.get(2) is the answer to remove, which is null; out.get(3) is the get after it, which
        // must be a new key.
        assertEquals("RESOLVE [null]", out.get(2));
        assertFalse(out.get(3), out.get(3).equals(out.get(0)));
    }

    @Test
    public void exifToolStampsAPhotoAndRejectsAFileItCannotOpen() throws Exception {
        File photo = folder.newFile("photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            // An 8×8 JPEG gives ExifInterface a real file to rewrite.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals("RESOLVE [null]", js().call("ExifTool", "overrideImageMeta", "[\"" + photo + "\"]").get(0));
        String stamp = new androidx.exifinterface.media.ExifInterface(photo.getPath()).getAttribute("DateTimeOriginal");
        // Only the date part, the first ten characters, is compared with today's date.
        assertEquals(new java.text.SimpleDateFormat("yyyy:MM:dd").format(new java.util.Date()), stamp.substring(0, 10));
        // A path that cannot be opened rejects with FileNotFoundException.
        assertTrue(js().call("ExifTool", "overrideImageMeta", "[\"/nonexistent.jpg\"]").get(0).startsWith("REJECT [java.io.FileNotFoundException"));
    }

    @Test
    public void videoMetadataTakesTheCurrentTimeAsItsCreationTime() throws Exception {
        File video = folder.newFile("clip.mp4");
        // A minimal MP4: a 16-byte ftyp box, then a 36-byte moov box holding a 28-byte mvhd box,
        // 52 bytes in all.
        java.nio.ByteBuffer mp4 = java.nio.ByteBuffer.allocate(16 + 8 + 8 + 20);
        mp4.putInt(16).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0);
        mp4.putInt(8 + 8 + 20).put("moov".getBytes());
        // mvhd: size, type, version and flags 0, creation time 1, modification time 2, timescale
        // 600, duration 0.
        mp4.putInt(8 + 20).put("mvhd".getBytes()).putInt(0).putInt(1).putInt(2).putInt(600).putInt(0);
        java.nio.file.Files.write(video.toPath(), mp4.array());

        assertEquals("RESOLVE [null]", js().call("PSMMetadataHelper", "overrideVideoMeta", "[\"" + video + "\"]").get(0));
        java.nio.ByteBuffer written = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(video.toPath()));
        // The creation time sits at byte 36 (16 for ftyp, 8 each for the moov and mvhd headers, 4
        // for version and flags). It is read as unsigned and shifted from the MP4 epoch, 1904, to
        // the Unix epoch of 1970.
        long created = (written.getInt(16 + 8 + 8 + 4) & 0xffffffffL) - 2082844800L;
        assertTrue(Math.abs(created - System.currentTimeMillis() / 1000) < 5);
        // The timescale at byte 44 must still be 600, so only the time fields are rewritten.
        assertEquals(600, written.getInt(16 + 8 + 8 + 12));

        assertEquals("REJECT [java.lang.Exception: Override failed]",
                js().call("PSMMetadataHelper", "overrideVideoMeta", "[\"" + folder.newFile("empty.mp4") + "\"]").get(0));
    }

    @Test
    public void nativePerformanceGivesTheStartTimeAndTheMarkerLog() throws Exception {
        JsSide js = js();
        // The only constant is the tracker's start time.
        assertEquals("{appStartTime=" + AppStartTracker.getInstance().getAppStartTime() + "}", constants(js, "PSMNativePerformance").toString());
        // Before any marker is logged the log is empty.
        assertEquals("RESOLVE [[]]", js.call("PSMNativePerformance", "collectNativePerformanceLogs", "[]").get(0));
        // React Native's markers of the JavaScript side's start, up to its first render, which ends the recording.
        for (String marker : new String[]{"CREATE_CATALYST_INSTANCE_END", "RUN_JS_BUNDLE_START", "RUN_JS_BUNDLE_END", "CONTENT_APPEARED"}) {
            // These four markers must produce four entries in this order: SETUP_APP_TOTAL,
            // LOAD_SCRIPT_FROM_SOURCE, RUN_JS_BUNDLE and FIRST_RENDER.
            ReactMarker.logMarker(ReactMarkerConstants.valueOf(marker));
        }
        // Clears the earlier answer so that get(0) is this call's result.
        js.out.clear();
        assertTrue(js.call("PSMNativePerformance", "collectNativePerformanceLogs", "[]").get(0).matches("RESOLVE \\[\\[\\{[^}]*name=SETUP_APP_TOTAL"
                + "[^}]*}, \\{[^}]*name=LOAD_SCRIPT_FROM_SOURCE[^}]*}, \\{[^}]*name=RUN_JS_BUNDLE[^}]*}, \\{[^}]*name=FIRST_RENDER[^}]*}]]"));
    }

    @Test
    public void aPushReachesJavaScriptAsTheMessagingLibrarysEvent() throws Exception {
        JsSide js = js();
        // JavaScript's ready and listener calls are made first, the order the messaging library
        // expects before a message is delivered.
        js.call("RNFBAppModule", "eventsNotifyReady", "[true]");
        js.call("RNFBAppModule", "eventsAddListener", "[\"messaging_message_received\"]");
        js.out.clear();
        // The broadcast imitates a push arriving on the device; its nparam extra must reach
        // JavaScript unchanged in the event's data.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("nparam", "{\"nid\":\"7\"}"));
        // Delivers the broadcast and the work it posts, so the event is recorded before the check.
        js.idle();
        assertTrue(js.out.get(0), js.out.get(0).matches("EVENT \\[rnfb_messaging_message_received, \\{.*data=\\{nparam=\\{\"nid\":\"7\"}}.*"));
    }

    @Test
    public void firebaseStartsFromItsResourcesAndATokenNeedsPlayServices() throws Exception {
        // The default FirebaseApp started from the resources; its token comes from Google Play services, which this device lacks.
        assertEquals("1:000000000000:android:0000000000000000", FirebaseApp.getInstance().getOptions().getApplicationId());
        JsSide js = js();
        js.call("RNFBMessagingModule", "getToken", "[]");
        // The token request fails on another thread and answers through the main looper, so each
        // wait also idles it, for up to 200 × 50 ms.
        for (int i = 0; i < 200 && js.out.isEmpty(); i++) {
            Thread.sleep(50);
            js.idle();
        }
        assertTrue(js.out.get(0), js.out.get(0).startsWith("REJECT [java.util.concurrent.ExecutionException: java.io.IOException: MISSING_INSTANCEID_SERVICE"));
    }

    @Test
    public void theHiddenResourceLibrariesLoadAndHoldNoValue() throws Exception {
        // The library loads and answers the key with a null value.
        assertEquals("RESOLVE [{client_info.id=null}]", js().call("SecureResource", "get", "[\"client_info.id\"]").get(0));
        assertEquals("RESOLVE [null]", settle(callOn(js(), "ClientInfo", "getClientInfo", "[\"id\",\"\"]")).get(0));
    }

    @Test
    public void persistentDataIsReadBackAfterItIsSet() throws Exception {
        // Each call uses a fresh JsSide, so the value must persist beyond a single module
        // instance.
        assertEquals("RESOLVE [true]", js().call("PersistentData", "setPersistentData", "[\"k\",\"v\"]").get(0));
        assertEquals("RESOLVE [v]", js().call("PersistentData", "getPersistentData", "[\"k\"]").get(0));
        assertEquals("RESOLVE [{k=v}]", js().call("PersistentData", "getAllPersistentData", "[]").get(0));
    }

    @Test
    public void theProximitySensorHoldsItsWakeLockOnlyWhileActive() throws Exception {
        JsSide js = js();
        js.call("ProximitySensor", "activate", "[]");
        // Activating twice and then deactivating once must leave the wake lock released.
        js.call("ProximitySensor", "activate", "[]");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        js.call("ProximitySensor", "deactivate", "[]");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // All three calls resolve with null.
        assertEquals(List.of("RESOLVE [null]", "RESOLVE [null]", "RESOLVE [null]"), js.out);
    }

    @Test
    public void remotePlayLaunchesOnlyWhenItsAppIsInstalled() throws Exception {
        // With the package absent, the check answers false and a launch attempt is rejected.
        assertEquals("RESOLVE [false]", js().call("ReactRemoteAppUtil", "canLaunchRemotePlay", "[]").get(0));
        assertTrue(js(new Intent()).call("ReactRemoteAppUtil", "launchRemotePlay", "[]").get(0).startsWith("REJECT"));

        PackageInfo remotePlay = new PackageInfo();
        remotePlay.packageName = "com.ralverio.remoteplay";
        // Installs the package and a launcher activity that matches its MAIN/LAUNCHER intent, so
        // both the check and the launch can find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(remotePlay);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ralverio.remoteplay");
        android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.ralverio.remoteplay";
        launcher.activityInfo.name = "com.ralverio.remoteplay.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, launcher);
        assertEquals("RESOLVE [true]", js().call("ReactRemoteAppUtil", "canLaunchRemotePlay", "[]").get(0));
        List<String> out = js(new Intent()).call("ReactRemoteAppUtil", "launchRemotePlay", "[]");
        assertEquals("RESOLVE [true]", out.get(0));
        // The second entry is the started launch intent, which must name the launcher activity.
        assertTrue(out.get(1), out.get(1).contains("cmp=com.ralverio.remoteplay/.Main"));
    }

    @Test
    public void systemInfoModulesDescribeTheAppDeviceAndScreen() throws Exception {
        JsSide js = js();
        // The constants are read back as a single string and compared exactly.
        assertEquals("{appVersion=26.11.2, buildEnv=production, bundleID=com.alvilia.psxandroid, isProdLineProp=true, buildNumber=26110200}",
                constants(js, "PSMAppInfo").toString());
        assertTrue(constants(js, "PSMDeviceInfo").toString().contains("isTablet=false"));
        assertTrue(constants(js, "PSMScreenInfo").toString().contains("orientation=PORTRAIT"));
        assertEquals("RESOLVE [12]", js.call("PSMDeviceInfo", "getTimeFormat", "[]").get(0));
        // The device declares no media performance class.
        assertEquals("RESOLVE [0]", js.call("PSMDeviceInfo", "getPerformanceClass", "[]").get(1));
        assertEquals("RESOLVE [false]", js.call("AccessibilityInfoModule", "isBoldTextEnabled", "[]").get(2));
    }

    private static JsSide launched(Intent intent) throws Exception {
        // Launches TopActivity with the given intent and runs its lifecycle; the JsSide returned
        // has no activity and reads the link that launch left.
        intent.setClass(RuntimeEnvironment.getApplication(), TopActivity.class);
        Robolectric.buildActivity(TopActivity.class, intent).setup();
        return js();
    }

    @Test
    public void deepLinksPassOnlyTheAllowList() throws Exception {
        // With tracking off ShellActivity starts no Branch session, whose result react-native-branch
        // hands to JavaScript in a native map that this host cannot build.
        io.branch.referral.Branch.getInstance().disableTracking(true);
        Intent party = new Intent(Intent.ACTION_VIEW, Uri.parse("scepsapp://v2/./Party/a%20b")).putExtra("from", "browser");
        // The path is percent-decoded, so a%20b becomes "a b".
        assertEquals("RESOLVE [scepsapp://v2/./Party/a b]", launched(party).call("InComingDeepLinkModule", "getDeepLink", "[]").get(0));
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("scepsapp://v2/Store")).putExtra("from", "browser");
        // A Store link is not on the allow list, so the module resolves an empty string.
        assertEquals("RESOLVE []", launched(other).call("InComingDeepLinkModule", "getDeepLink", "[]").get(0));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi there");
        // Shared text becomes a ShareMessage link, with the space encoded as '+' and an empty
        // image URI.
        assertEquals("RESOLVE [scepsapp://v2/ShareMessage/?sharedText=hi+there&sharedImageUri=]",
                launched(share).call("InComingDeepLinkModule", "getDeepLink", "[]").get(0));
        // a picture of the gallery (the device's media store), shared
        Uri picture = HostMediaStore.add(RuntimeEnvironment.getApplication(), folder.newFile("photo.png"));
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture);
        // The image URI and MIME type are percent-encoded, and the empty sharedText comes last in
        // this link.
        assertEquals("RESOLVE [scepsapp://v2/ShareMessage/?sharedImageUri=content%3A%2F%2Fmedia%2Fexternal%2Fimages%2Fmedia%2F1"
                + "&sharedMIMEType=image%2Fpng&sharedText=]", launched(image).call("InComingDeepLinkModule", "getDeepLink", "[]").get(0));
    }
}
