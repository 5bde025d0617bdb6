/*
 * Calls the tesseract React modules by name through JsSide, which records each answer as a line
 * such as "RESOLVE [...]", "REJECT [...]", "CALLBACK [...]", "EVENT [...]" or "THROWN ...", and
 * compares those lines with the expected text. Most tests build a fresh JsSide on a plain activity
 * and wait for background answers with answer(); the tests that need the launcher screen's
 * pre-boot work build it on TopActivity instead. Package manager, storage, power and settings
 * state are arranged through Robolectric shadows before the call. HTTP answers come from
 * MockWebServer or a TLS WebContentServer. The later tests cover input checks, error results,
 * cookie reuse and the one-time hand-out of prefetch results.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.alvilia.psxandroid.activity.TopActivity;
import com.draratro.sie.tesseract.persistent.NativeFetchCacheInfo;
import com.draratro.sie.tesseract.platformprivacy.PlatformPrivacyUtil;
import com.draratro.sie.tesseract.util.SystemWebViewUtilModule;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.LifecycleEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import webcontent.WebContentServer;

/**
 * The older app's (tesseract) modules that AppReactPackage creates, called as JavaScript calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class TesseractModulesTest {

    /**
     * Each call sets up a new plain Activity; unlike the tests that build TopActivity, nothing
     * here starts the launcher screen's pre-boot work.
     */
    private static JsSide js() throws Exception {
        return new JsSide(RuntimeEnvironment.getApplication(), Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Calls and waits up to two seconds for the answer of a module that answers from the background. */
    private static String answer(JsSide js, String module, String method, String args) throws Exception {
        // Clearing first makes out.get(0) the answer to this call, not a line left over from an
        // earlier call.
        js.out.clear();
        js.call(module, method, args);
        // Polls 40 times at 50 ms, two seconds in all; if nothing has arrived by then, get(0)
        // below throws IndexOutOfBoundsException and the test fails there.
        for (int i = 0; i < 40 && js.out.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return js.out.get(0);
    }

    // One test a job.

    @Test
    public void persistentInfoKeepsValuesPerFileAndListsThemInItsConstants() throws Exception {
        JsSide js = js();
        assertEquals("RESOLVE [true]", answer(js, "PersistentInfoModule", "setPersistentData", "[\"v1\",\"f1\",\"k1\"]"));
        assertEquals("RESOLVE [v1]", answer(js, "PersistentInfoModule", "getPersistentData", "[\"f1\",\"k1\"]"));
        // The constants map is read fresh each time: its "userData" entry maps each file name to
        // that file's key/value map, so file f1 prints as {k1=v1}.
        assertEquals("{k1=v1}", String.valueOf(((java.util.Map<?, ?>) ((BaseJavaModule) js.module("PersistentInfoModule")).getConstants().get("userData")).get("f1")));
        // Clearing the default data keeps the other files listed and other components' settings.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("TOP_JSON_URL", "u").commit();
        // A null file name selects the default data. The TOP_JSON_URL entry was written just
        // before this, so the test can check further on that it survives the clear.
        assertEquals("RESOLVE [true]", answer(js, "PersistentInfoModule", "setPersistentData", "[\"v0\",null,\"k0\"]"));
        assertEquals("RESOLVE [true]", answer(js, "PersistentInfoModule", "clearPersistentDataFile", "[null]"));
        // After the default file is cleared, k0 reads back as null, while f1's values are still
        // listed in the constants.
        assertEquals("RESOLVE [null]", answer(js, "PersistentInfoModule", "getPersistentData", "[null,\"k0\"]"));
        assertEquals("{k1=v1}", String.valueOf(((java.util.Map<?, ?>) ((BaseJavaModule) js.module("PersistentInfoModule")).getConstants().get("userData")).get("f1")));
        assertEquals("u", android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("TOP_JSON_URL", null));
        // Removing the only key from f1 leaves nothing to find, so reading it again resolves null.
        assertEquals("RESOLVE [true]", answer(js, "PersistentInfoModule", "removePersistentData", "[\"f1\",\"k1\"]"));
        assertEquals("RESOLVE [null]", answer(js, "PersistentInfoModule", "getPersistentData", "[\"f1\",\"k1\"]"));
    }

    @Test
    public void signedInUserGoesToTheProviderOtherAppsRead() throws Exception {
        JsSide js = js();
        // These two calls are not awaited; answer() clears the output before its own call, so the
        // getOnlineId result is the only line it sees.
        js.call("ReactSigninUserUtil", "putOnlineId", "[\"u1\"]");
        js.call("ReactSigninUserUtil", "update", "[{\"displayName\":\"User One\",\"isOfficiallyVerified\":true,\"nickname\":\"x\"}]");
        assertEquals("RESOLVE [u1]", answer(js, "ReactSigninUserUtil", "getOnlineId", "[]"));
        String user = answer(js, "ReactSigninUserUtil", "get", "[]");
        assertTrue(user, user.contains("displayName=User One") && user.contains("isOfficiallyVerified=true"));
        // The stored user keeps displayName and isOfficiallyVerified from the update but carries
        // no nickname.
        assertFalse(user, user.contains("nickname"));
    }

    @Test
    public void systemUtilTellsFreeStorageAndWhetherTheAppWasPaused() throws Exception {
        // Registers 100 blocks, 10 free and 10 available. At Robolectric's 4096-byte block size,
        // the 10 available blocks give 40960 bytes, the value expected next.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        JsSide js = js();
        assertEquals("RESOLVE [{AVAILABLE_STORAGE_SIZE=40960}]", answer(js, "SystemUtilReactModule", "getHardwareResourceInfo", "[]"));
        // A TopActivity that is set up and then paused is what makes the module report that the
        // app has been inactive.
        Robolectric.buildActivity(TopActivity.class).setup().pause();
        assertEquals("RESOLVE [{hasAppBeenInactive=true}]", answer(js, "SystemUtilReactModule", "hasAppBeenInactive", "[]"));
    }

    @Test
    public void aChrome53WebViewIsInvalidAndItsStorePageOpens() throws Exception {
        // With version 53 the package is judged invalid. The same package reinstalled with version
        // 60.0.1 below is judged valid, so the check follows versionName.
        install("com.android.chrome", "53.0.2785.124", null);
        assertFalse(SystemWebViewUtilModule.isWebViewValid(RuntimeEnvironment.getApplication()));
        JsSide js = js();
        // Here js.call returns the lines produced during the call itself: the promise resolves
        // true, and a VIEW intent with a market: url is started.
        assertEquals(List.of("RESOLVE [true]", "STARTED activity Intent { act=android.intent.action.VIEW dat=market://details/... } null"),
                js.call("SystemWebViewUtil", "launchSystemWebViewUpdate", "[]"));
        install("com.android.chrome", "60.0.1", null);
        assertTrue(SystemWebViewUtilModule.isWebViewValid(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void shareOpensAChooserWithTheMessengerDeepLinkFirst() throws Exception {
        Bundle meta = new Bundle();
        // The messenger package is installed with an integer collaboration version of 2 in its
        // application metadata.
        meta.putInt("com.ralverio.mobilemessenger.collaboration.version", 2);
        install("com.ralverio.mobilemessenger", "1", meta);
        // A single text/plain ACTION_SEND handler is registered for com.example.mail, the package
        // that the chooser's main intent targets.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), handler("com.example.mail"));
        JsSide js = js();
        assertEquals("RESOLVE [{action=sharedAction}]", answer(js, "CustomShareModule", "share", "[{\"title\":\"T\",\"message\":\"hi you\"},\"Share\"]"));
        // js.started records the intents the modules start; the first one is the chooser.
        Intent chooser = js.started.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The message "hi you" is URL-encoded into the deep link's body parameter, with the space
        // as %20.
        assertEquals("scepsmsgr://msg/open?body=hi%20you&smcid=psapp", first.getDataString());
        assertEquals("com.example.mail", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void platformPrivacyNamesTheStatusesTheUtilReadsBack() throws Exception {
        JsSide js = js();
        // The persist key constant names the default-data entry that PlatformPrivacyUtil reads.
        assertEquals("PlatformPrivacyInfo", ((BaseJavaModule) js.module("PlatformPrivacy")).getConstants().get("PERSIST_KEY"));
        // The Java escapes leave a JSON array whose first item is the text
        // {"status":"SERVICE_DATA_ONLY"}, stored under that key in the default data because the
        // file is null.
        js.call("PersistentInfoModule", "setPersistentData", "[\"{\\\"status\\\":\\\"SERVICE_DATA_ONLY\\\"}\",null,\"PlatformPrivacyInfo\"]");
        assertEquals("SERVICE_DATA_ONLY", PlatformPrivacyUtil.getPlatformPrivacyStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void deviceInfoComplementAnswersThePowerSavingMode() throws Exception {
        // Power-save mode is switched on in the shadow PowerManager before the module is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        JsSide js = js();
        assertEquals("RESOLVE [{featureAvailable=true, enabled=true}]", answer(js, "DeviceInfoComplement", "isPowerSavingMode", "[]"));
        // With the default test configuration, the isTablet constant is false.
        assertEquals(false, ((BaseJavaModule) js.module("DeviceInfoComplement")).getConstants().get("isTablet"));
    }

    @Test
    public void nativeHelperTellsJavaScriptWhenTheTimeFormatChanges() throws Exception {
        JsSide js = js();
        ShadowSettings.set24HourTimeFormat(false);
        // The constant reflects the setting at the moment getConstants is called.
        assertEquals(false, ((BaseJavaModule) js.module("NativeHelper")).getConstants().get("isTimeIn24HourFormat"));
        js.out.clear();
        // The output is cleared so that only events from the resumes below are counted.
        ShadowSettings.set24HourTimeFormat(true);
        ((LifecycleEventListener) js.module("NativeHelper")).onHostResume();
        ((LifecycleEventListener) js.module("NativeHelper")).onHostResume();
        // Two resumes after one change produce a single event, so the module emits only when the
        // format differs from the last value it saw.
        assertEquals(List.of("EVENT [timeFormatDidChange, {isTimeIn24HourFormat=true}]"), js.out);
    }

    @Test
    public void thePreBootPrefetchOfTheTopJsonIsHandedOutOnce() throws Exception {
        // A TLS server is started on the host of the top JSON url with the device CA, so the
        // prefetch that TopActivity starts reaches this server.
        String url = TestMainApplication.topJsonUrl(RuntimeEnvironment.getApplication());
        WebContentServer server = new WebContentServer(line -> { });
        server.startTls(Uri.parse(url).getHost(), TestMainApplication.DEVICE_CA);
        try {
            JsSide js = new JsSide(RuntimeEnvironment.getApplication(), Robolectric.buildActivity(TopActivity.class).setup().get());
            // The first lookup of the url resolves with the fetched body, fromNetwork and status
            // 200.
            String result = answer(js, "NativeFetchHelper", "loadPrefetchJson", "[\"" + url + "\"]");
            assertTrue(result, result.matches("RESOLVE \\[\\{ok=true, body=\\{\"item\":.*, fromNetwork=true, status=200.0}]"));
            // Asking for the same url again resolves an empty map, because the prefetched result
            // is handed out only once.
            assertEquals("RESOLVE [{}]", answer(js, "NativeFetchHelper", "loadPrefetchJson", "[\"" + url + "\"]"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void fetchJsonFetchesAndCachesTheJson() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Only one response is queued, and the fetch below consumes it.
            server.enqueue(new MockResponse().setBody("{\"a\":1}"));
            server.start();
            // The launcher screen has the environment read (the pre-boot processor's start).
            JsSide js = new JsSide(RuntimeEnvironment.getApplication(), Robolectric.buildActivity(TopActivity.class).setup().get());
            String result = answer(js, "NativeFetchHelper", "fetchJson", "[\"" + server.url("/top.json") + "\"]");
            assertEquals("RESOLVE [{ok=true, body={\"a\":1}, fromNetwork=true, status=200.0}]", result);
            String cached = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getString("com.draratro.sie.tesseract.userData.top_config_np", "");
            assertTrue(cached, cached.startsWith("{\"data\":\"{\\\"a\\\":1}\",\"fetchedAt\":"));
        }
    }

    @Test
    public void adobeAnalyticsKeepsTheUserIdentifier() throws Exception {
        JsSide js = js();
        js.call("AdobeMobileAnalytics", "setUserIdentifier", "[\"user-1\"]");
        // getUserIdentifier answers by callback: the first argument is null, then comes a map with
        // the identifier set above.
        assertEquals("CALLBACK [null, {userIdentifier=user-1}]", answer(js, "AdobeMobileAnalytics", "getUserIdentifier", "[]"));
    }

    @Test
    public void adobeAnalyticsTracksWithTheContextDataOfJavaScript() throws Exception {
        JsSide js = js();
        // The SDK's debug log shows what it queued (with no config file it sends nothing).
        com.adobe.mobile.Config.setDebugLogging(true);
        // The tracking calls produce no JavaScript output, so each result is an empty list.
        assertEquals(List.of(), js.call("AdobeMobileAnalytics", "trackState", "[\"home\",{\"page\":\"top\"}]"));
        assertEquals(List.of(), js.call("AdobeMobileAnalytics", "trackAction", "[\"tap\",{\"button\":\"buy\"}]"));
        String queued = "";
        // Polls for up to two seconds, 40 times at 50 ms, until the action's context data appears
        // in the log.
        for (int i = 0; i < 40 && !queued.contains("button=buy"); i++) {
            Thread.sleep(50);
            queued = org.robolectric.shadows.ShadowLog.getLogsForTag("ADBMobile").toString();
        }
        // Each queued request must carry the JavaScript context data as a query field alongside
        // the page name or action name.
        assertTrue(queued, queued.matches("(?s).*Request Queued \\([^)]*&page=top&[^)]*pageName=home.*"));
        assertTrue(queued, queued.matches("(?s).*Request Queued \\([^)]*&button=buy&[^)]*action=tap.*"));
    }

    // Rules and error paths the jobs rest on.

    @Test
    public void nativeFetchChecksItsInputAndReportsFailuresInTheResult() throws Exception {
        JsSide js = js();
        // An options map without an access token makes the module throw, and JsSide records that
        // as a THROWN line.
        assertEquals("THROWN java.lang.IllegalArgumentException: access token must exist", answer(js, "NativeFetchHelper", "fetchVshLogin", "[{}]"));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(404).setBody("none"));
            server.start();
            // A 404 still resolves: ok is false and the status is kept.
            assertEquals("RESOLVE [{ok=false, fromNetwork=true, status=404.0}]", answer(js, "NativeFetchHelper", "fetchJson", "[\"" + server.url("/x") + "\"]"));
            server.shutdown();
            // With the server shut down, the fetch fails before any status arrives, and only
            // fromNetwork=true remains in the result.
            assertEquals("RESOLVE [{fromNetwork=true}]", answer(js, "NativeFetchHelper", "fetchJson", "[\"" + server.url("/x") + "\"]"));
        }
        // A url the boot processor did not prefetch has nothing cached: an empty map.
        assertEquals("RESOLVE [{}]", answer(js, "NativeFetchHelper", "loadPrefetchJson", "[\"http://localhost/top.json\"]"));
    }

    @Test
    public void theTopJsonFetchKeepsTheServersCookiesForTheNextFetch() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The first answer sets a cookie valid for an hour; the second fetch, to another path,
            // must send it back.
            server.enqueue(new MockResponse().setHeader("Set-Cookie", "s=1; Max-Age=3600").setBody("{}"));
            server.enqueue(new MockResponse().setBody("{}"));
            server.start();
            JsSide js = js();
            answer(js, "NativeFetchHelper", "fetchJson", "[\"" + server.url("/a") + "\"]");
            answer(js, "NativeFetchHelper", "fetchJson", "[\"" + server.url("/b") + "\"]");
            // The first recorded request is skipped; the second is the one that must carry the
            // cookie.
            server.takeRequest();
            assertEquals("s=1", server.takeRequest().getHeader("Cookie"));
        }
    }

    @Test
    public void aPrefetchResultIsHandedOutOnceAndASecondTaskOfTheSameHintIsCancelled() throws Exception {
        Bundle bundle = new Bundle();
        CompletableFuture<Bundle> first = CompletableFuture.completedFuture(bundle);
        CompletableFuture<Bundle> second = new CompletableFuture<>();
        // Two tasks are stored under the same hint: the second is cancelled and the first is kept.
        NativeFetchCacheInfo.INSTANCE.putCache("hint", first);
        NativeFetchCacheInfo.INSTANCE.putCache("hint", second);
        assertTrue(second.isCancelled());
        // The first lookup returns the completed task's bundle and removes it; the second finds
        // nothing and returns null.
        assertEquals(bundle, NativeFetchCacheInfo.INSTANCE.getCacheOrPlainException("hint"));
        assertNull(NativeFetchCacheInfo.INSTANCE.getCacheOrPlainException("hint"));
    }

    @Test
    public void aStoredBooleanIsReadAsTextAndShareChecksItsContent() throws Exception {
        // A boolean is stored directly in the default preferences under the user-data prefix,
        // without going through the module.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.draratro.sie.tesseract.userData.flag", true).commit();
        JsSide js = js();
        // getPersistentData reads the stored boolean and resolves it as the text true.
        assertEquals("RESOLVE [true]", answer(js, "PersistentInfoModule", "getPersistentData", "[null,\"flag\"]"));
        // Null content is rejected with its own error code before any share dialog is tried.
        assertEquals("REJECT [E_INVALID_CONTENT, Content cannot be null]", answer(js, "CustomShareModule", "share", "[null,\"Share\"]"));
        // No app takes a text share here: there is no chooser to open.
        assertEquals("REJECT [E_UNABLE_TO_OPEN_DIALOG, Failed to open share dialog]", answer(js, "CustomShareModule", "share", "[{\"message\":\"m\"},\"Share\"]"));
    }

    /**
     * Installs a package with the given versionName and application metadata, and registers a
     * launcher activity for it so it resolves as a launchable app.
     */
    private static void install(String packageName, String version, Bundle meta) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = meta;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, handler(packageName));
    }

    /**
     * Builds a ResolveInfo whose activity is named after the package, for example
     * com.example.mail.Handler for com.example.mail.
     */
    private static android.content.pm.ResolveInfo handler(String packageName) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Handler";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }
}
