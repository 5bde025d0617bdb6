/*
 * Exercises the companion library end to end against a local console that is started before each
 * test and stopped after it. It covers UDP discovery of the address stored in the default shared
 * preferences, a TCP session for login, game boot, on-screen keyboard and standby, then wake-up,
 * the account-change broadcast, the progress view and the second-screen service. Library callbacks
 * arrive through proxies made by recorder, which append each call's name and first argument to
 * heard, and next drains that queue in order until the wanted callback appears. The last tests
 * check rules directly: the tab-separated packet format and ConnectState's event-to-mode
 * transitions.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.ralverio.companionutil.AccountChangeWatchService;
import com.ralverio.companionutil.AccountStore;
import com.ralverio.companionutil.BootResultPacket;
import com.ralverio.companionutil.CompanionInitializer;
import com.ralverio.companionutil.CompanionUtilAdjustProgressHorizontalView;
import com.ralverio.companionutil.CompanionUtilEvent;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.ChangeStringData;
import com.ralverio.companionutil.ConnectState;
import com.ralverio.companionutil.ConnectState.ConnectMode;
import com.ralverio.companionutil.ConnectState.Event;
import com.ralverio.companionutil.DiscoveryConfig;
import com.ralverio.companionutil.DiscoveryService;
import com.ralverio.companionutil.GameBootRequest;
import com.ralverio.companionutil.HttpdStatusResult;
import com.ralverio.companionutil.InitialStringData;
import com.ralverio.companionutil.OptionData;
import com.ralverio.companionutil.ServerListener;
import com.ralverio.companionutil.SessionConnection;
import com.ralverio.companionutil.SessionResultCallbacks;
import com.ralverio.companionutil.StandbyResult;
import com.ralverio.companionutil.StopRequestPacket;
import com.ralverio.companionutil.WakeupSession;

import console.ConsoleStandIn;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The console companion library (com.ralverio.companionutil) through its own classes; then its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /**
     * Robolectric's application, shared by the preferences, broadcasts, services and views below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Prefix of the sign-in app's broadcast actions; the account-change test appends
     * ACCOUNT_CHANGED to it.
     */
    private static final String SSO = "com.draratro.snei.np.android.sso.service.action.";

    /**
     * The first two arguments are the name that discovery reports ("Living room") and the pin that
     * login accepts ("12345678", which loggedIn stores); the last is a lambda that ignores what it
     * is given.
     */
    private final ConsoleStandIn console = new ConsoleStandIn("Living room", "12345678", "", l -> { });
    /** What the library reports: each callback's name and argument, in order. */
    private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

    /**
     * The AccountStore singleton is cleared so that a pin stored by one test does not reach the
     * next; the login test's first result, 20, relies on no pin being stored.
     */
    @Before
    public void startConsole() throws Exception {
        console.start();
        // Points discovery at the loopback address where the console listens; commit writes
        // synchronously, so the value is in place before any DiscoveryService reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DiscoveryConfig.KEY, "127.0.0.1").commit();
        AccountStore.getInstance().clear();
    }

    @After
    public void stopConsole() {
        console.stop();
    }

    /**
     * Each call on the proxy adds {method name, first argument or null} to heard and answers null,
     * whatever the method; getIpAddress is answered null without being recorded, so it never shows
     * up in heard.
     */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) ->
                m.getName().equals("getIpAddress") ? null : heard.add(new Object[]{m.getName(), a == null ? null : a[0]}) ? null : null));
    }

    /**
     * Each poll waits up to 5 seconds, and entries with other names are dropped, so they are lost
     * to later calls; for example, with [changeServer, addServer] queued, next("addServer")
     * discards changeServer and returns the server. If nothing arrives for 5 seconds it fails with
     * "no " plus the name.
     */
    private Object next(String name) throws InterruptedException {
        for (Object[] e; (e = heard.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e[0].equals(name)) {
                return e[1];
            }
        }
        throw new AssertionError("no " + name);
    }

    /**
     * The search list holds the one title "GAME00001", which the first test finds in the console's
     * UDP search line; discovery is stopped after the first addServer so it stops reporting into
     * heard.
     */
    private CompanionUtilServerData discover() throws InterruptedException {
        DiscoveryService discovery = new DiscoveryService(false, app);
        discovery.setListener(recorder(ServerListener.class));
        assertTrue(discovery.start(new ArrayList<>(Arrays.asList("GAME00001"))));
        CompanionUtilServerData found = (CompanionUtilServerData) next("addServer");
        discovery.stop();
        return found;
    }

    private SessionConnection connect(CompanionUtilServerData server) {
        // The callback is set before start, so every result of the connection goes to heard.
        SessionConnection session = new SessionConnection(server.getHostAddress(), server.getPort());
        session.setCallback(recorder(SessionResultCallbacks.class));
        session.start();
        return session;
    }

    private SessionConnection loggedIn() throws InterruptedException {
        // The pin is stored before connecting, so login succeeds at once with code 0 instead of
        // the 20 reported when no pin is stored.
        AccountStore.getInstance().setPinCode("12345678");
        SessionConnection session = connect(discover());
        assertEquals(0, ((CompanionUtilEvent) next("loginResultCallback")).getCode());
        return session;
    }

    // Jobs

    @Test
    public void discoveryListsTheConsoleAtTheSetAddressAndNoneElsewhere() throws Exception {
        CompanionUtilServerData found = discover();
        assertEquals("Living room", found.getName());
        assertEquals("127.0.0.1", found.getHostAddress());
        // Status 1 is an awake console; the standby test shows 2 for a resting one.
        assertEquals(1, found.getStatus());
        // The console's first received line is the search sent for the listed title.
        assertTrue(console.received.get(0).startsWith("udp: SRCH GAME00001"));
        // no console at the address the setting names: nothing is found
        console.stop();
        DiscoveryService discovery = new DiscoveryService(false, app);
        discovery.setListener(recorder(ServerListener.class));
        // An empty title list is accepted, and start still succeeds with no console listening.
        assertTrue(discovery.start(new ArrayList<>()));
        // With the console stopped, nothing at all reaches heard within 2.5 seconds.
        assertNull(heard.poll(2500, TimeUnit.MILLISECONDS));
        discovery.stop();
    }

    @Test
    public void loginAsksForThePinRefusesAWrongOneAndAcceptsTheRight() throws Exception {
        SessionConnection session = connect(discover());
        // No pin stored gives 20; after a wrong pin retryLogin gives 23, and after the right one
        // it gives 0 on the same session.
        assertEquals(20, ((CompanionUtilEvent) next("loginResultCallback")).getCode());
        AccountStore.getInstance().setPinCode("11111111");
        session.retryLogin();
        assertEquals(23, ((CompanionUtilEvent) next("loginResultCallback")).getCode());
        AccountStore.getInstance().setPinCode("12345678");
        session.retryLogin();
        assertEquals(0, ((CompanionUtilEvent) next("loginResultCallback")).getCode());
        // A successful login is followed by the status page, whose URL is on the loopback address.
        HttpdStatusResult page = (HttpdStatusResult) next("httpdStatusCallback");
        assertTrue(page.getUrl().startsWith("http://127.0.0.1:"));
        session.logout();
        // Logout reports result 0 and then the socket closes.
        assertEquals(0, ((com.ralverio.companionutil.LogoutResult) next("logoutResultCallback")).getResult());
        next("socketCloseCallback");
    }

    @Test
    public void gameBootsAndAnotherRunningAppIsReported() throws Exception {
        SessionConnection session = loggedIn();
        session.bootGame(new GameBootRequest(7, 0, new ArrayList<>(Arrays.asList("GAME00001_00"))));
        assertEquals(0, ((BootResultPacket) next("packetBootResult2Callback")).getResultCode());
        // The cast to Object calls the bootGame overload that takes an Object, so both overloads
        // are exercised.
        session.bootGame((Object) new GameBootRequest(8, 0, new ArrayList<>(Arrays.asList("GAME00002_00"))));
        BootResultPacket busy = (BootResultPacket) next("packetBootResult2Callback");
        // While the first game runs, booting another gives 31, and the busy result names the
        // running app.
        assertEquals(31, busy.getResultCode());
        assertEquals("GAME00001_00", busy.getRunningAppName());
        // Cancelling with the busy result's app id ends the running app, so the same boot then
        // succeeds and the console runs the new title.
        session.cancelBootDialog(new StopRequestPacket(busy.getAppId()));
        session.bootGame((Object) new GameBootRequest(8, 0, new ArrayList<>(Arrays.asList("GAME00002_00"))));
        assertEquals(0, ((BootResultPacket) next("packetBootResult2Callback")).getResultCode());
        assertEquals("GAME00002_00", console.getRunning());
    }

    @Test
    public void onScreenKeyboardShowsTheConsolesStringAndSendsEditsAndDone() throws Exception {
        // Set before login, so startOsk reports this text as the initial string.
        console.oskText = "Player 1";
        SessionConnection session = loggedIn();
        session.startOsk();
        assertEquals("Player 1", ((InitialStringData) next("oskStartResultCallback")).getText());
        // The text holds a tab and a newline, so it only arrives intact if escaping works through
        // the session.
        session.changeOskString(new ChangeStringData(0, 0, 10, 0, 8, "Player\t2\n"));
        session.controlOsk(new OptionData(0));
        // Neither the edit nor OptionData(0) is awaited through a callback here, so the test
        // sleeps 300 ms to let the console receive both; OptionData(0) arrives as "OSKCONTROL 0".
        Thread.sleep(300);
        assertEquals("Player\t2\n", console.oskText);
        assertTrue(console.received.stream().anyMatch(l -> l.equals("tcp: OSKCONTROL 0")));
    }

    @Test
    public void standbyRestsTheConsoleAndWakeUpBringsItBack() throws Exception {
        SessionConnection session = loggedIn();
        session.standby();
        assertEquals(0, ((StandbyResult) next("standbyResultCallback")).getErrorCode());
        // After standby the console's status is 2 (resting).
        assertEquals(2, console.getStatus());
        // Wake-up goes to the discovery port with the credential that AccountStore holds after the
        // login.
        WakeupSession wakeup = new WakeupSession("127.0.0.1", DiscoveryConfig.PORT, AccountStore.getInstance().getCredential());
        wakeup.start();
        // Polls at most 20 times 100 ms, so about 2 seconds, for the console to return to status
        // 1.
        for (int i = 0; i < 20 && console.getStatus() != 1; i++) {
            Thread.sleep(100);
        }
        wakeup.stop();
        assertEquals(1, console.getStatus());
    }

    @Test
    public void anotherAppsAccountChangeMarksTheAccountUpdated() {
        // A broadcast that carries callerUid (any value; 99999 here) is expected to start
        // AccountChangeWatchService; idling the main looper delivers the broadcast.
        app.sendBroadcast(new Intent(SSO + "ACCOUNT_CHANGED").setPackage(app.getPackageName()).putExtra("callerUid", 99999));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccountChangeWatchService.class.getName(), started.getComponent().getClassName());
        // Starting the service does not mark the account yet; the flag is only set once the
        // service handles the start command with the started intent.
        assertFalse(AccountChangeWatchService.isAccountUpdated(app));
        Robolectric.buildService(AccountChangeWatchService.class, started).create().startCommand(0, 1);
        assertTrue(AccountChangeWatchService.isAccountUpdated(app));
        // a broadcast that is not the sign-in app's (no caller uid) starts nothing
        app.sendBroadcast(new Intent(SSO + "ACCOUNT_CHANGED").setPackage(app.getPackageName()).putExtra("accountId", "x"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void progressViewShowsFourSlotsAndAnimatesThem() {
        // CompanionInitializer.init runs before the view is built.
        CompanionInitializer.init(app);
        CompanionUtilAdjustProgressHorizontalView view = new CompanionUtilAdjustProgressHorizontalView(app);
        // The fourth slot is found by its resource name in the application's package.
        ImageView slot = view.findViewById(app.getResources().getIdentifier(
                "com_ralverio_companionutil_id_progress_animation_imageview4", "id", app.getPackageName()));
        view.startAnimations();
        assertTrue(slot.getAnimation() != null);
        view.hide();
        // hide makes the view INVISIBLE, not GONE.
        assertEquals(android.view.View.INVISIBLE, view.getVisibility());
    }

    @Test
    public void secondScreenServiceTellsItsCallbacksToTerminate() throws Exception {
        com.ralverio.companionutil.SecondScreenService service = Robolectric.buildService(com.ralverio.companionutil.SecondScreenService.class).create().get();
        // onBind comes before registerCallback, as a bound client would do it.
        service.onBind(new Intent());
        service.registerCallback(recorder(com.ralverio.companionutil.SecondScreenCallback.class));
        // TERMINATE returns an empty array and sends onEvent(TERMINATE) to each registered
        // callback.
        assertEquals(0, service.dispatchEvent(com.ralverio.companionutil.ISecondScreenService.ServiceCommand.TERMINATE, null).length);
        assertEquals(com.ralverio.companionutil.SecondScreenCallback.CallbackEvent.TERMINATE, next("onEvent"));
    }

    // Rules: discovery and the wire format

    @Test
    public void aConsoleSilentForThreeRoundsIsDeletedAndARestingOneReportsItsChange() throws Exception {
        DiscoveryService discovery = new DiscoveryService(false, app);
        discovery.setListener(recorder(ServerListener.class));
        assertTrue(discovery.start(new ArrayList<>()));
        next("addServer");
        console.setResting(true);
        // A console that turns resting is reported through changeServer with status 2, not as a
        // new server.
        assertEquals(2, ((CompanionUtilServerData) next("changeServer")).getStatus());
        long stopped = System.currentTimeMillis();
        console.stop();
        assertEquals("Living room", ((CompanionUtilServerData) next("deleteServer")).getName());
        // Deletion comes at least 2 seconds after the console went silent, not at the first missed
        // answer.
        assertTrue(System.currentTimeMillis() - stopped >= 2000);
        discovery.stop();
    }


    @Test
    public void packetFieldsAreTabSeparatedWithTabsNewlinesAndBackslashesEscaped() {
        // Fields are joined by tabs, true is written as "1", and tab, newline and backslash become
        // \t, \n and \\, so "a\tb\nc\\d" becomes a\\tb\\nc\\\\d on the line.
        String line = SessionConnection.encode("OSKCHANGE", 1, true, "a\tb\nc\\d");
        assertEquals("OSKCHANGE\t1\t1\ta\\tb\\nc\\\\d", line);
        assertEquals(Arrays.asList("OSKCHANGE", "1", "1", "a\tb\nc\\d"), Arrays.asList(SessionConnection.decode(line)));
        // Trailing empty fields are kept: "LOGIN\t\t" decodes to three fields, where String.split
        // would drop the empty ones.
        assertEquals(Arrays.asList("LOGIN", "", ""), Arrays.asList(SessionConnection.decode("LOGIN\t\t")));
    }

    // Rules: the connect state machine

    private static CompanionUtilServerData console(int status, int wakeupFlag) {
        // A server with id "c1" on port 9000; status 1 is awake and 2 is resting, and wakeupFlag
        // is passed through as given.
        return new CompanionUtilServerData("c1", "Living room", "127.0.0.1", 9000, status, true, wakeupFlag);
    }

    /**
     * The arguments alternate between a step and the expected mode. A step is either an Event,
     * handled with a null argument, or {event, argument}. For example, (APP_START, DISCOVERY_AUTO,
     * {ADD_SERVER, server}, DISCOVERY_AUTO) runs two events, and the failure message names the
     * event after which the mode differed.
     */
    private static void steps(ConnectState state, Object... eventsAndModes) {
        for (int i = 0; i < eventsAndModes.length; i += 2) {
            Object step = eventsAndModes[i];
            ConnectMode mode = step instanceof Event ? state.handleEvent((Event) step, null)
                    : state.handleEvent((Event) ((Object[]) step)[0], ((Object[]) step)[1]);
            assertEquals("after " + (step instanceof Event ? step : ((Object[]) step)[0]), eventsAndModes[i + 1], mode);
        }
    }

    @Test
    public void connectingFindsLogsInWithAPinAndEndsWithLogout() {
        ConnectState state = new ConnectState(app, ConnectState.WifiState.WIFI);
        // With Wi-Fi, app start begins automatic discovery, and an added server leaves the mode
        // unchanged.
        steps(state, Event.APP_START, ConnectMode.DISCOVERY_AUTO, new Object[]{Event.ADD_SERVER, console(1, 1)}, ConnectMode.DISCOVERY_AUTO);
        // The target id matches the id of the added server, so the state now has a target.
        state.setConnectTarget("c1");
        assertTrue(state.hasTargetServers());
        // CONNECT goes to LOGIN, a needed pin to PIN_PASSCODE and success to CONNECTED. DISCOVERY
        // while connected changes nothing, and a failed power-off returns to CONNECTED. A network
        // loss during logout keeps LOGOUT until LOGOUT_FINISHED gives IDLE.
        steps(state, Event.CONNECT, ConnectMode.LOGIN, Event.PIN_IS_NEEDED, ConnectMode.PIN_PASSCODE,
                Event.LOGIN_SUCCESS, ConnectMode.CONNECTED, Event.DISCOVERY, ConnectMode.CONNECTED,
                Event.POWER_OFF, ConnectMode.POWER_OFF, Event.POWER_OFF_FAILED, ConnectMode.CONNECTED,
                Event.LOGOUT, ConnectMode.LOGOUT, Event.NETWORK_DISCONNECTED, ConnectMode.LOGOUT, Event.LOGOUT_FINISHED, ConnectMode.IDLE);
    }

    @Test
    public void aRestingConsoleIsWokenAndAnUnseenOneConfirmedFirst() {
        ConnectState state = new ConnectState(app, ConnectState.WifiState.WIFI);
        // A resting server (status 2) is added during normal discovery.
        steps(state, Event.DISCOVERY, ConnectMode.DISCOVERY_NORMAL, new Object[]{Event.ADD_SERVER, console(2, 1)}, ConnectMode.DISCOVERY_NORMAL);
        state.setConnectTarget("c1");
        // Connecting to a resting target wakes it first; its change to status 1 moves on to LOGIN.
        // Losing the network gives OFF, and RESUME restarts automatic discovery.
        steps(state, Event.CONNECT, ConnectMode.WAKEUP, new Object[]{Event.CHANGE_SERVER, console(1, 1)}, ConnectMode.LOGIN,
                Event.LOGIN_SUCCESS, ConnectMode.CONNECTED, Event.NETWORK_DISCONNECTED, ConnectMode.OFF, Event.RESUME, ConnectMode.DISCOVERY_AUTO);
        state.setConnectTarget("c2");
        // The target "c2" was never added, so there is no known server for it.
        assertNull(state.getExistServer());
        // An unknown target is confirmed first: a timeout with no server gives IDLE, while a
        // timeout carrying a resting server goes on to WAKEUP, whose own timeout gives IDLE.
        steps(state, Event.CONNECT, ConnectMode.EXIST_CONFIRM, Event.EXIST_CONFIRM_TIMEOUT, ConnectMode.IDLE);
        steps(state, Event.CONNECT, ConnectMode.EXIST_CONFIRM, new Object[]{Event.EXIST_CONFIRM_TIMEOUT, console(2, 0)}, ConnectMode.WAKEUP,
                Event.WAKEUP_TIMEOUT, ConnectMode.IDLE);
    }

    @Test
    public void withoutWifiOrInTheBackgroundNothingSearchesOrAsksForAPin() {
        ConnectState state = new ConnectState(app, ConnectState.WifiState.NO_WIFI);
        // Without Wi-Fi, every event leaves the state IDLE, including WIFI_ON while paused and the
        // following RESUME; only an explicit DISCOVERY starts normal discovery.
        steps(state, Event.APP_START, ConnectMode.IDLE, Event.DISCOVERY, ConnectMode.IDLE, Event.CONNECT, ConnectMode.IDLE,
                Event.PAUSE, ConnectMode.IDLE, Event.WIFI_ON, ConnectMode.IDLE, Event.RESUME, ConnectMode.IDLE,
                Event.DISCOVERY, ConnectMode.DISCOVERY_NORMAL, new Object[]{Event.ADD_SERVER, console(1, 1)}, ConnectMode.DISCOVERY_NORMAL);
        state.setConnectTarget("c1");
        // PAUSE during login keeps LOGIN, but a passcode request while paused gives IDLE instead
        // of a prompt.
        steps(state, Event.CONNECT, ConnectMode.LOGIN, Event.PAUSE, ConnectMode.LOGIN, Event.PASSCODE_IS_NEEDED, ConnectMode.IDLE,
                Event.WIFI_OFF, ConnectMode.IDLE);
        // The list returned by getOrbisList is empty at the end.
        assertTrue(state.getOrbisList().isEmpty());
    }
}
