/*
 * Robolectric tests that start the application and TopActivity and check the startup wiring:
 * session and config singletons, one shared HTTP client, the window colour and layout tracking, a
 * push passing through the broadcast receiver to the messaging service, launch extras reaching a
 * module, back-press callbacks, the restart rule for configuration changes, and the bottom-inset
 * rule. Each test that needs a screen builds its own activity through launch.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import app.cookie.CookieObserver;
import app.device.ScreenLayoutTracker;
import app.resid.StringIds;
import app.sso.SessionManager;
import app.util.ConfigHandler;

import com.alvilia.psxandroid.activity.TopActivity;
import com.draratro.sie.metropolis.push.FcmMessagingService;
import com.draratro.snei.np.android.sso.service.ConfigHolder;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.ralverio.systeminfo.ProcessInfoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

import util.IdProvider;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds TopActivity with the given intent and runs it through Robolectric's setup (create,
     * start, post-create, resume, visible), so callers get a resumed activity.
     */
    private static ActivityController<TopActivity> launch(Intent intent) {
        return Robolectric.buildActivity(TopActivity.class, intent).setup();
    }

    @Test
    public void appStartsAndTheLauncherScreenComesUp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The signed-in session is expected to carry the same account id that IdProvider derives
        // from the application.
        assertEquals(IdProvider.getId(app), SessionManager.getSession().getAccountId());
        assertNotNull(ConfigHolder.getConfig().getAllowList());
        // Two calls returning the very same object means the provider hands out one shared client,
        // not a new one per call.
        assertSame(OkHttpClientProvider.createClient(), OkHttpClientProvider.createClient());

        TopActivity activity = launch(new Intent(app, TopActivity.class)).get();
        assertEquals(ContextCompat.getColor(app, StringIds.appBarTitle),
                activity.getWindow().getNavigationBarColor());
        // The tracker is given the activity before the layout pass below, and the test relies on
        // that pass to give the tracker a layout.
        ScreenLayoutTracker.getInstance().initialize(() -> activity, activity);
        // Lays out the content view at 1080 by 2000 pixels, the pass the tracker's layout comes
        // from.
        activity.findViewById(android.R.id.content).layout(0, 0, 1080, 2000);
        assertNotNull(ScreenLayoutTracker.getInstance().getLayout());
    }

    @Test
    public void aPushReachesTheAppsMessagingServiceThroughFirebasesReceiver() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The FCM receive action with a foreground flag and an nparam extra, as a push arrives;
        // the hand-off to the service is not immediate, hence the loop below.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("nparam", "{\"nid\":\"5\"}"));
        Intent started = null;
        // Polls at most 40 times, 50 ms apart (about two seconds), idling the main looper each
        // round so posted work runs; if no service starts, started stays null and the next line
        // fails with a NullPointerException.
        for (int i = 0; i < 40 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(FcmMessagingService.class.getName(), started.getComponent().getClassName());

        // Creates the started service and delivers its intent with flags 0 and start id 1.
        Robolectric.buildService(FcmMessagingService.class, started).create().startCommand(0, 1);
        // Waits up to about two seconds for the service to log under its own tag; the first entry
        // must be onMessageReceived.
        for (int i = 0; i < 40 && ShadowLog.getLogsForTag("FcmMessagingService").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("onMessageReceived", ShadowLog.getLogsForTag("FcmMessagingService").get(0).msg);
    }

    @Test
    public void launchIntentExtrasReachTheModules() {
        // A view deep link carrying a config extra of beta; only the extra is checked, through the
        // module's static getter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("scepsapp://v2/./Party/1"))
                .setClass(RuntimeEnvironment.getApplication(), TopActivity.class)
                .putExtra("config", "beta");
        launch(intent);
        assertEquals("beta", ProcessInfoModule.getConfigExtra());
    }

    @Test
    public void aRegisteredCallbackTakesTheBackPressUntilUnregistered() {
        ActivityController<TopActivity> controller = launch(new Intent(RuntimeEnvironment.getApplication(), TopActivity.class));
        TopActivity activity = controller.get();
        AtomicInteger calls = new AtomicInteger();
        CookieObserver.Callback2 callback = calls::incrementAndGet;

        // While registered, the callback takes the back press: the count becomes 1 and the
        // activity does not finish.
        activity.registerCallback(callback);
        activity.onBackPressed();
        assertEquals(1, calls.get());
        assertFalse(activity.isFinishing());

        // After unregistering, a back press no longer reaches the callback, so the count stays at
        // 1.
        activity.unregisterCallback(callback);
        activity.onBackPressed();
        assertEquals(1, calls.get());
    }

    @Test
    public void onlyDensityAndFontScaleChangesRestartTheScreen() {
        TopActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), TopActivity.class)).get();
        ConfigHandler handler = new ConfigHandler(activity);
        // A copy of the current configuration, so changing it leaves the activity's own resources
        // alone.
        Configuration config = new Configuration(activity.getResources().getConfiguration());

        // An orientation change alone needs no restart.
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertFalse(handler.requiresRestart(config));
        // Scaling the font by 1.3 needs a restart; asking again with the same configuration then
        // gives false, so the handler is expected to remember the last configuration it judged.
        config.fontScale = config.fontScale * 1.3f;
        assertTrue(handler.requiresRestart(config));
        assertFalse(handler.requiresRestart(config));
    }

    @Test
    public void onlyLandscapeWithoutSideInsetsCountsAsBottomInsetOnly() {
        TopActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), TopActivity.class)).get();
        // Insets.of takes left, top, right, bottom: only a 48-pixel bottom inset with the first
        // argument true counts; a right inset, or the first argument false, does not.
        assertTrue(activity.isBottomInsetOnly(true, Insets.of(0, 0, 0, 48)));
        assertFalse(activity.isBottomInsetOnly(true, Insets.of(0, 0, 48, 0)));
        assertFalse(activity.isBottomInsetOnly(false, Insets.of(0, 0, 0, 48)));
    }
}
