/*
 * Runs the companion library's screens and ConnectManager against a ConsoleStandIn reached at
 * 127.0.0.1. The console's log lines, collected in consoleLog, show what it received. Each test
 * starts the console, points discovery at loopback, starts the companion host and clears any
 * stored PIN. chooseConsole and logIn drive the shared session manager through numbered service
 * commands to reach the connected and logged-in state that the later screens need. Work runs both
 * on the main looper and on background threads, so await advances Robolectric's clock and real
 * time together. The last two tests check pure rules: how error codes are formatted and how pad
 * swipes are measured.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.companionutil.CompanionUtilConnectingActivity;
import com.ralverio.companionutil.CompanionUtilDiscoveryActivity;
import com.ralverio.companionutil.CompanionUtilDummyActivity;
import com.ralverio.companionutil.CompanionUtilPassCodeActivity;
import com.ralverio.companionutil.CompanionUtilPinCodeActivity;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSessionManager;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.ralverio.companionutil.CompanionUtilSigninActivity;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.ConnectManager;
import com.ralverio.companionutil.ConnectState;
import com.ralverio.companionutil.DiscoveryConfig;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.activity.RemoteControlActivity;
import com.alvilia.psxandroid.activity.RemoteOskActivity;
import com.alvilia.psxandroid.activity.CommentViewerActivity;
import com.alvilia.psxandroid.activity.SecondScreenActivity;
import com.ralverio.companionutil.AccountStore;
import com.alvilia.psxandroid.activity.PinCodeActivity;

import console.ConsoleStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The companion library's screens and the old app's connect driver (ConnectManager) against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanionScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe, because the console writes lines from its own threads while the test reads
     * them.
     */
    private final List<String> consoleLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The arguments are the console's name, the PIN it accepts, its passcode and a sink for its
     * log lines. The passcode test builds a second console with passcode 4321.
     */
    private final ConsoleStandIn console = new ConsoleStandIn("Living room", "12345678", "", consoleLog::add);

    @Before
    public void start() throws Exception {
        console.start();
        // commit() writes synchronously, so the loopback discovery target is stored before the
        // companion host starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(DiscoveryConfig.KEY, "127.0.0.1").commit();
        Start.companionHost(app);
        // no PIN stored from an earlier test: the console asks for it
        AccountStore.getInstance().clear();
    }

    @After
    public void stop() {
        console.stop();
    }

    /** Lets the app's threads and clock run until the condition holds (at most 5 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each of at most 250 rounds runs 20 ms of the main looper's delayed messages and then
        // sleeps 20 ms so background threads can make progress. The assertion fails the test if
        // the condition still does not hold at the end.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private CompanionUtilSessionManager session() {
        // The same session manager is used by chooseConsole, logIn and the screens under test.
        return Start.session();
    }

    // Jobs (a console asks an unknown device for its PIN; the router starts these screens after a sign-in)

    @Test
    public void discoveryListsTheConsoleAndATapReturnsIt() throws Exception {
        CompanionUtilDiscoveryActivity discovery = open(CompanionUtilDiscoveryActivity.class, new Intent());
        ListView list = discovery.getListView();
        // The list fills only after the console answers discovery, so the test waits for exactly
        // one entry.
        await(() -> list.getCount() == 1);
        assertEquals("Living room", ((CompanionUtilServerData) list.getItemAtPosition(0)).getName());
        // A tap finishes the discovery screen with RESULT_OK and puts the chosen console into the
        // result under ServerData.
        shadowOf(list).performItemClick(0);
        ShadowActivity result = shadowOf(discovery);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        CompanionUtilServerData chosen = (CompanionUtilServerData) result.getResultIntent().getSerializableExtra("ServerData");
        assertEquals(-1, chosen.getState());
        assertEquals("Living room", chosen.getName());
    }

    @Test
    public void connectManagerFindsConnectsWithThePinStartsAGameAndPowersOff() throws Exception {
        Activity page = open(Activity.class, new Intent());
        List<String> js = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records every message ConnectManager sends to the page as "what obj", so JavaScript
        // calls appear as strings after 1.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                js.add(msg.what + " " + msg.obj);
            }
        };
        ConnectManager manager = new ConnectManager();
        manager.bind(page, handler);
        // After bind, the manager must first send message 4 with no object. Discovery starts only
        // once that has arrived.
        await(() -> js.contains("4 null"));
        manager.startDiscovery();
        await(() -> js.stream().anyMatch(l -> l.contains("Orbis Found") && l.contains("Living room")));
        // Takes the host-id value out of the latest message's JSON and connects with it.
        java.util.regex.Matcher found = java.util.regex.Pattern.compile("host-id\":\"([^\"]+)").matcher(js.get(js.size() - 1));
        assertTrue(found.find());
        manager.connect(found.group(1));
        // the console asks for its PIN: the PIN screen is started for the page (request 256)
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pin = shadowOf(page).getNextStartedActivityForResult();
        // The console asks for a PIN, and the manager responds by starting the PIN screen from the
        // page with request code 256.
        assertEquals(256, pin.requestCode);
        PinCodeActivity pinScreen = open(PinCodeActivity.class, pin.intent);
        ((TextView) pinScreen.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text)).setText("12345678");
        pinScreen.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
        await(pinScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
        // the page hands the PIN screen's answer to the manager
        manager.setPinPassResult(Activity.RESULT_OK, 0);
        await(() -> js.stream().anyMatch(l -> l.contains("\"Connected\"")));
        assertEquals(ConnectState.ConnectMode.CONNECTED, manager.getState());
        manager.startGame(new ArrayList<>(Arrays.asList("GAME00001_00")));
        // The result of starting the game comes back as a javascript: URL with RESULT_OK, and the
        // console is then running that title.
        await(() -> js.contains("1 javascript:nativeCommand.setResultForStartGame('RESULT_OK')"));
        assertEquals("GAME00001_00", console.getRunning());
        manager.powerOff();
        // After powerOff the console's status changes to 2.
        await(() -> console.getStatus() == 2);
    }

    @Test
    public void routerWithoutASignedInAccountEndsWithTheSignInLibrarysError() throws Exception {
        // The sign-in goes to the sign-in library; the client values are hidden in the native library (none here), so
        // the library refuses the missing argument: GENERAL_INVALID_ARGUMENT.
        CompanionUtilDummyActivity router = open(CompanionUtilDummyActivity.class, new Intent().putExtra("request_code", 256));
        await(() -> shadowOf(router).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signin = shadowOf(router).getNextStartedActivityForResult();
        CompanionUtilSigninActivity screen = open(CompanionUtilSigninActivity.class, signin.intent);
        await(screen::isFinishing);
        // Passes the sign-in screen's result to the router, as the system does when a started
        // activity finishes.
        shadowOf(router).receiveResult(signin.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        CompanionUtilServerData result = (CompanionUtilServerData) shadowOf(router).getResultIntent().getSerializableExtra("ServerData");
        // Because the sign-in failed, the router returns server data with state 3 and the
        // library's error code.
        assertEquals(3, result.getState());
        assertEquals(-2131755002, result.getErrorCode());
    }

    private CompanionUtilServerData chooseConsole() throws InterruptedException {
        CompanionUtilDiscoveryActivity discovery = open(CompanionUtilDiscoveryActivity.class, new Intent());
        await(() -> discovery.getListView().getCount() == 1);
        CompanionUtilServerData server = (CompanionUtilServerData) discovery.getListView().getItemAtPosition(0);
        // what the router does with the chosen console, and its caller with the game to start
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        params.put("ServerData", server);
        session().serviceCommand(1, params);
        // The title queued here is the one the connecting screen later returns as
        // connectableGameNpTitleId.
        session().serviceCommand(15, new ArrayList<>(Arrays.asList("GAME00001_00")));
        return server;
    }

    @Test
    public void connectingAsksForThePinRetriesAfterAWrongOneAndBootsTheGame() throws Exception {
        chooseConsole();
        // Connecting waits for a PIN request, so the test waits until the screen starts the PIN
        // entry for a result.
        CompanionUtilConnectingActivity connecting = open(CompanionUtilConnectingActivity.class, new Intent().putExtra("start_mode", 0));
        await(() -> shadowOf(connecting).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pin = shadowOf(connecting).getNextStartedActivityForResult();
        CompanionUtilPinCodeActivity pinScreen = open(CompanionUtilPinCodeActivity.class, pin.intent);
        TextView input = pinScreen.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
        // A PIN that differs from the console's, so the console refuses it and the retry dialog
        // appears.
        input.setText("11112222");
        pinScreen.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // the retry dialog's OK brings the input back
        Start.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        // The input field is looked up again after the dialog instead of reusing the earlier
        // reference.
        input = pinScreen.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
        input.setText("12345678");
        pinScreen.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
        await(pinScreen::isFinishing);
        // Returns the PIN screen's result to the connecting screen, which then finishes and boots
        // the queued game.
        shadowOf(connecting).receiveResult(pin.intent, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
        await(connecting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connecting).getResultCode());
        assertEquals("GAME00001_00", shadowOf(connecting).getResultIntent().getStringExtra("connectableGameNpTitleId"));
    }

    private void logIn() throws InterruptedException {
        chooseConsole();
        // Storing the console's PIN first means its PIN request is answered without a PIN screen.
        AccountStore.getInstance().setPinCode("12345678");
        session().serviceCommand(3, null);
        // The first wait only needs some LOGIN line. The second, after command 20, needs a LOGIN
        // line that carries the stored PIN.
        await(() -> consoleLog.stream().anyMatch(l -> l.contains("LOGIN")));
        session().serviceCommand(20, null);
        await(() -> consoleLog.stream().anyMatch(l -> l.contains("LOGIN") && l.contains("12345678")));
    }

    @Test
    public void remoteKeyboardShowsTheConsolesTextAndSendsTheEditAndDone() throws Exception {
        // Sets the text the console sends to the remote keyboard when it opens.
        console.oskText = "Player 1";
        logIn();
        RemoteOskActivity keyboard = open(RemoteOskActivity.class, new Intent());
        // the console's answer builds the views anew
        await(() -> ((TextView) keyboard.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_edit_text)).getText().toString().equals("Player 1"));
        TextView text = keyboard.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_edit_text);
        // Editing the field is enough to send the new text: the console's oskText changes without
        // pressing done.
        text.setText("Player 2");
        await(() -> console.oskText.equals("Player 2"));
        keyboard.findViewById(R.id.com_ralverio_companionutil_id_remote_osk_done_button).performClick();
        await(() -> consoleLog.contains("CONSOLE osk done: Player 2"));
    }

    @Test
    public void passcodeScreenClearsAWrongPasscodeAndLogsInWithTheRightOne() throws Exception {
        // Stops the default console so discovery finds only the passcode console, since
        // chooseConsole waits for exactly one entry.
        console.stop();
        ConsoleStandIn guarded = new ConsoleStandIn("Living room", "12345678", "4321", consoleLog::add);
        guarded.start();
        try {
            logIn();
            await(() -> consoleLog.stream().anyMatch(l -> l.contains("LOGIN") && l.contains("12345678")));
            CompanionUtilPassCodeActivity passcode = open(CompanionUtilPassCodeActivity.class, new Intent());
            int[] fields = {R.id.com_ralverio_companionutil_id_passcode_edit_text1, R.id.com_ralverio_companionutil_id_passcode_edit_text2,
                    R.id.com_ralverio_companionutil_id_passcode_edit_text3, R.id.com_ralverio_companionutil_id_passcode_edit_text4};
            for (int field : fields) {
                ((TextView) passcode.findViewById(field)).setText("1");
            }
            // Entering "1" in each of the four fields sends passcode 1111 with the PIN. The
            // console's log may separate them with a tab or a space, so both forms are accepted.
            await(() -> consoleLog.stream().anyMatch(l -> l.contains("12345678\t1111") || l.endsWith("12345678 1111 ")));
            // 24: the input comes back empty
            await(() -> passcode.findViewById(fields[0]) != null && ((TextView) passcode.findViewById(fields[0])).getText().length() == 0);
            String code = "4321";
            // Enters 4321 one digit per field, and the screen finishes with RESULT_OK once the
            // console accepts it.
            for (int f = 0; f < 4; f++) {
                ((TextView) passcode.findViewById(fields[f])).setText(code.substring(f, f + 1));
            }
            await(passcode::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
        } finally {
            // Stops the passcode console even if the test fails. @After stops only the original
            // console.
            guarded.stop();
        }
    }

    private static void tap(android.view.View view, float x, float y) {
        // DOWN and UP share the same down time and the same point, so the view sees one tap with
        // no movement. Each event is recycled after dispatch.
        long down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void remoteControlPadSendsTheTapAsEnterAndShowsALostSession() throws Exception {
        logIn();
        RemoteControlActivity pad = open(RemoteControlActivity.class, new Intent());
        await(() -> pad.findViewById(R.id.second_screen_remocon_body) != null);
        // Taps the pad's body at (100, 100). The console logs the tap as key ENTER and then
        // KEY_OFF.
        tap(pad.findViewById(R.id.second_screen_remocon_body), 100, 100);
        await(() -> consoleLog.stream().anyMatch(l -> l.startsWith("CONSOLE key ENTER")));
        await(() -> consoleLog.stream().anyMatch(l -> l.startsWith("CONSOLE key KEY_OFF")));
        // the console goes away: the pad says the connection was lost
        console.stop();
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // The lost-connection message is found by its text in the latest dialog.
        assertTrue(Start.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "The connection to the console was lost.") != null);
    }

    @Test
    public void secondScreenLoadsTheConsolesPageFromTheSession() throws Exception {
        logIn();
        SecondScreenActivity screen = open(SecondScreenActivity.class, new Intent());
        await(() -> screen.findViewById(R.id.second_screen_webview) != null
                && shadowOf((android.webkit.WebView) screen.findViewById(R.id.second_screen_webview)).getLastLoadedUrl() != null);
        String page = shadowOf((android.webkit.WebView) screen.findViewById(R.id.second_screen_webview)).getLastLoadedUrl();
        assertTrue(page, page.matches("http://127\\.0\\.0\\.1:\\d+"));
    }

    @Test
    public void commentViewerStartsOnTheConsoleShowsItsCommentAndEndsOnBack() throws Exception {
        console.oskText = "Hello";
        logIn();
        RemoteControlActivity pad = open(RemoteControlActivity.class, new Intent());
        await(() -> pad.findViewById(R.id.second_screen_remocon_body) != null);
        // Calls the click handler directly with no view, and the pad starts the comment viewer for
        // a result.
        pad.onImageCommentViewerClick(null);
        Intent started = shadowOf(pad).getNextStartedActivityForResult().intent;
        CommentViewerActivity viewer = open(CommentViewerActivity.class, started);
        android.widget.ListView list = viewer.findViewById(R.id.comment_viewer_list);
        // The console's oskText, set to Hello above, appears as the viewer's single comment.
        await(() -> list.getCount() == 1 && "Hello".equals(list.getItemAtPosition(0)));
        // Back finishes the viewer with RESULT_OK, and the console logs that its comment viewer
        // closed.
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        await(() -> consoleLog.contains("CONSOLE comment viewer closed"));
    }

    // Rules

    @Test
    public void theLibrarysErrorCodesReachThePageAsTheirLowBitsOthersWhole() {
        // Codes whose top half is 0x80F8 keep only their low bits: 0x80F80803 gives 0x00000803.
        // 0x80F90001 does not qualify and is printed whole. 2050 is 0x802 and gives 0x00000802.
        // The output is always eight lowercase hex digits after 0x.
        assertEquals("0x00000803", ConnectManager.toHexCode(0x80F80803));
        assertEquals("0x00000a01", ConnectManager.toHexCode(0x80F80A01));
        assertEquals("0x80f90001", ConnectManager.toHexCode(0x80F90001));
        assertEquals("0x00000802", ConnectManager.toHexCode(2050));
    }

    @Test
    public void aPadSwipesDirectionIsItsMainAxisCountedFromTheLastDirection() {
        com.alvilia.psxandroid.TouchGesture gesture = new com.alvilia.psxandroid.TouchGesture(
                com.alvilia.psxandroid.TouchGesture.Type.DIRECTION, 100, 100, 0);
        // From (100, 100) to (90, 40) is dx -10 and dy -60. The vertical axis dominates, so the
        // direction is UP, and the distance starts again at 0 from the point where the direction
        // changed.
        gesture.updatePosition(90, 40);
        assertEquals(com.alvilia.psxandroid.TouchGesture.State.UP, gesture.getDirection());
        assertEquals(0, gesture.getDistance(), 0);
        // Measured from (90, 40), the move to (160, 50) is dx 70 and dy 10. The distance is
        // sqrt(4900 + 100) ≈ 70.7, and the horizontal axis makes it RIGHT, with UP kept as the
        // previous state.
        gesture.updatePosition(160, 50);
        assertEquals(70.7, gesture.getDistance(), 0.1);
        assertEquals(com.alvilia.psxandroid.TouchGesture.State.RIGHT, gesture.getDirection());
        assertEquals(com.alvilia.psxandroid.TouchGesture.State.UP, gesture.getPreviousState());
        // The gesture began at time 0, so the elapsed time at 250 is 250.
        assertEquals(250, gesture.getElapsedTime(250));
    }
}
