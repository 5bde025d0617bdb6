/*
 * Drives the voice-chat bridge modules from a JavaScript-side harness and checks the lines it
 * records. Each test builds TopActivity, wraps it in JsSide and ViewHost, and hands ViewHost a
 * JSON list of steps: calls, waits, simulated device and focus changes, and views. It then
 * searches the joined output for RESOLVE, REJECT, EVENT and device lines. Steps run in order, so
 * any call that needs a session comes after JOIN. Every test ends by leaving the session and
 * tearing the activity down, so the next test starts with no session open.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvilia.psxandroid.activity.TopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

/**
 * The voice chat's jobs (PartyCore, its audio routing, share-screen views, foreground service,
 * PartyNavigation and VoiceChatNotification) through MainApplication's own packages, with the
 * engine and notification library stand-ins (stubs/native). The engine keeps one session per
 * process, so each test leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {
    /**
     * Joins as account a1, then waits 100 ms for the answer. It ends with a comma, so it only
     * works spliced inside a step array ahead of more steps. After run() swaps the quotes, the
     * argument reads "{\"accountId\":\"a1\"}": a JSON string that holds a JSON object.
     */
    private static final String JOIN = "{'call':'PartyCore.createJoinSession','args':['{\\'accountId\\':\\'a1\\'}']},{'wait':100},";
    private JsSide js;
    private ViewHost host;
    private ActivityController<TopActivity> screen;

    @Before
    public void openScreen() throws Exception {
        // setup() takes the activity through create, start and resume, so the harness gets a live
        // activity to host views.
        screen = Robolectric.buildActivity(TopActivity.class).setup();
        js = new JsSide(RuntimeEnvironment.getApplication(), screen.get());
        host = new ViewHost(js, screen.get());
        js.idle();
    }

    @After
    public void leave() throws Exception {
        // Leaves before the activity is destroyed. The answer is not checked, so a REJECT after a
        // test has already left does not fail the test.
        run("[{'call':'PartyCore.leaveSession'},{'wait':100}]");
        screen.pause().stop().destroy();
    }

    private String run(String steps) throws Exception {
        // The output is cleared first, so each call's result holds only the lines of its own
        // steps.
        js.out.clear();
        // Every ' becomes ", which lets steps be written without Java escapes. A \\' in the Java
        // text therefore becomes an escaped quote inside a JSON string argument.
        host.run(steps.replace('\'', '"'));
        // Step echoes and RNBranch lines are dropped, leaving the answers, events and device lines
        // the assertions look for.
        return js.out.stream().filter(l -> !l.startsWith("STEP") && !l.contains("RNBranch")).collect(Collectors.joining("\n"));
    }

    @Test
    public void sessionGoesThroughTheEngine() throws Exception {
        // The settings, kick and block-list calls run on the open session. The second
        // notifyNetworkInterfaceChange comes after leaveSession, so the engine has no session and
        // answers -1.
        String out = run("[" + JOIN + "{'call':'PartyCore.updatePartySetting','args':['{\\'channel\\':2}']},"
                + "{'call':'PartyCore.kickOutFromRoomSession','args':['b2']},{'call':'PartyCore.requestBlockListUpdate'},"
                + "{'call':'PartyCore.notifyNetworkInterfaceChange'},{'wait':100},{'call':'PartyCore.leaveSession'},{'wait':100},"
                + "{'call':'PartyCore.notifyNetworkInterfaceChange'},{'wait':100}]");
        // With no decoder step in this test, the join answer's metrics are 720p with an empty
        // frame-rate part.
        assertTrue(out, out.contains("RESOLVE [{\"accountId\":\"a1\",\"shareScreenMetrics\":\"720p: \"}]"));
        assertTrue(out, out.contains("EVENT [onSessionUpdated, {onSessionUpdated={\"channel\":2}}]"));
        assertTrue(out, out.contains("EVENT [onMemberLeft, {onMemberLeft={\"accountId\":\"b2\"}}]"));
        // Leaving the session stops the foreground service.
        assertTrue(out, out.contains("STOPPED service"));
        assertTrue(out, out.contains("REJECT [com.ralverio.party.core.PartyException: Native partyCore.notifyNetworkInterfaceChange returned: -1, MIRANDA_CORE]"));
    }

    /** The engine's join failure keeps its code and details; a bad status or bad JSON rejects with the exception. */
    @Test
    public void rejectionsAsTheCodeMapsThem() throws Exception {
        // The second JOIN meets the session the first opened and is rejected with the join
        // answer's details. The 'null' argument makes the code throw a NullPointerException, which
        // rejects as well.
        String out = run("[" + JOIN + JOIN + "{'call':'PartyCore.createJoinSession','args':['null']},{'wait':100}]");
        assertTrue(out, out.contains("REJECT [CREATE_JOIN_SESSION_FAILURE, createJoinSession failed., {accountId=a1, shareScreenMetrics=720p: }]"));
        assertTrue(out, out.contains("REJECT [java.lang.NullPointerException]"));
        // The first leave ends the session. The second finds none, and the engine's -1 status
        // becomes a PartyException.
        out = run("[{'call':'PartyCore.leaveSession'},{'wait':100},{'call':'PartyCore.leaveSession'},{'wait':100}]");
        assertTrue(out, out.contains("REJECT [com.ralverio.party.core.PartyException: Native partyCore.leaveSession returned: -1, MIRANDA_CORE]"));
    }

    @Test
    public void audioControls() throws Exception {
        // Two toggleMemberMute calls on the same member flip its mute on and then off. The audio
        // step prints the routing state, and the transient focus loss comes after it.
        String out = run("[" + JOIN + "{'call':'PartyCore.toggleMicMute','args':['a1']},{'call':'PartyCore.toggleMemberMute','args':['b2','PS5']},"
                + "{'call':'PartyCore.toggleMemberMute','args':['b2','PS5']},{'call':'PartyCore.setMemberVolume','args':['{\\'volume\\':40}']},"
                + "{'call':'PartyCore.toggleSpeaker'},{'wait':100},{'audio':1},{'audioFocus':'LOSS_TRANSIENT'},{'wait':100}]");
        assertTrue(out, out.contains("EVENT [onMicStateChanged, {onMicStateChanged={\"accountId\":\"a1\",\"isMuted\":true}}]"));
        assertTrue(out, out.contains("{\"accountId\":\"b2\",\"platform\":\"PS5\",\"isMuted\":true}"));
        assertTrue(out, out.contains("{\"accountId\":\"b2\",\"platform\":\"PS5\",\"isMuted\":false}"));
        // (?s) lets .* cross line breaks, so the device entries are matched anywhere in the
        // multi-line output.
        assertTrue(out, out.matches("(?s).*EVENT \\[UPDATE_AUDIO_DEVICE, .*\"name\":\"BUILTIN_MIC\",\"input\":true,.*\"name\":\"BUILTIN_SPEAKER\",\"input\":false,\"output\":true,\"builtinSpeaker\":true.*"));
        // toggleSpeaker has turned the speakerphone on.
        assertTrue(out, out.contains("AUDIO mode=3 speakerphone=true"));
        // No call in this sequence may fail.
        assertFalse(out, out.contains("REJECT"));
    }

    /** Plugged or connected headsets win over the earpiece; unplugged, the earpiece is back; the speaker goes off for them. */
    @Test
    public void audioRouteChoice() throws Exception {
        // The speaker is switched on before any headset appears. Each headset is then plugged or
        // connected and afterwards removed, and every change posts an UPDATE_AUDIO_DEVICE.
        String out = run("[{'grant':'BLUETOOTH_CONNECT'}," + JOIN + "{'call':'PartyCore.toggleSpeaker'},{'wait':100},"
                + "{'audioDevice':'WIRED_HEADSET'},{'audio':1},{'audioDevice':'WIRED_HEADSET','connected':false},"
                + "{'audioDevice':'BLUETOOTH_A2DP'},{'audioDevice':'BLUETOOTH_A2DP','connected':false}]");
        // Each UPDATE_AUDIO_DEVICE as its devices' names (the host names them by type), "in" or "out".
        String routes = out.lines().filter(l -> l.startsWith("EVENT [UPDATE_AUDIO_DEVICE"))
                .map(l -> l.replaceAll("\\{\"id\":\\d+,\"name\":\"(\\w+)\",\"input\":(true|false),[^}]*\\}", "$1:$2")
                        .replaceAll(".*\"devices\":\\[|\\]\\}\\}\\]", "").replace(":true", ":in").replace(":false", ":out"))
                .collect(Collectors.joining(" | "));
        // The five events, in order, are: speaker on gives mic and speaker; the wired headset
        // replaces both; unplugging it brings back the mic and the earpiece, not the speaker; A2DP
        // adds only an output; disconnecting it leaves the earpiece.
        assertTrue(out, routes.equals("BUILTIN_MIC:in,BUILTIN_SPEAKER:out | WIRED_HEADSET:in,WIRED_HEADSET:out"
                + " | BUILTIN_MIC:in,BUILTIN_EARPIECE:out | BLUETOOTH_A2DP:out | BUILTIN_EARPIECE:out"));
        // The headset turned the speakerphone off, and it stays off afterwards.
        assertTrue(out, out.contains("AUDIO mode=3 speakerphone=false"));
    }

    @Test
    public void shareScreenViewsAndMethods() throws Exception {
        // The device's H.264 decoder: the highest size it plays at 60 fps or more at its measured low is 540p.
        String out = run("[{'decoder':'video/avc','width':1920,'height':1080,'frameRates':{'1920x1080':[58,90],'1280x720':[40,200],'960x540':[60,200]}},"
                + "{'view':'ShareScreenVideoView','tag':2,'layout':[0,0,320,180],'props':{'screenDisplayMode':'Other'}},"
                + "{'view':'StatusBarManagerView','tag':3},{'systemBars':1},{'drop':3},{'systemBars':1},{'tree':1},"
                + "{'call':'PartyCore.getSupportedMaxResolution'}," + JOIN
                + "{'call':'PartyCore.startWatchingShareScreen','args':['{\\'streamer\\':\\'b2\\'}']},"
                + "{'call':'PartyCore.sendShareScreenReaction','args':['{\\'reaction\\':1}']},{'wait':100}]");
        // The status-bar view hides the system bars, and dropping it shows them again, so the two
        // systemBars dumps differ in that order.
        assertTrue(out, out.contains("SYSTEM BARS shown=false behavior=2\nSYSTEM BARS shown=true"));
        // The video view is a RelativeLayout with tag 2 that holds a SurfaceView filling the same
        // 320x180 box.
        assertTrue(out, out.contains("    2 RelativeLayout [0,0 320x180]\n      -1 SurfaceView [0,0 320x180]"));
        // 1080p's low of 58 and 720p's low of 40 fall short of 60, while 540p's low of 60 meets
        // it. The later join's metrics carry the same size with its range.
        assertTrue(out, out.contains("RESOLVE [k540p]") && out.contains("\"shareScreenMetrics\":\"540p: [60.0, 200.0]\""));
        assertTrue(out, out.contains("EVENT [onWatchStarted, {onWatchStarted={\"streamer\":\"b2\"}}]"));
        assertFalse(out, out.contains("REJECT"));
    }

    /**
     * A watch started before the view's surface: the engine creates the decoder, which waits for a surface; the
     * Full view's surface resumes it and the engine starts it with the stream's size; the view dropped takes its
     * surface away, which pauses it, and a new view's resumes it; that view switched to Other hands its surface on
     * (an update); the stop stops and releases the decoder.
     */
    @Test
    public void watchDrivesTheDecoderOnTheViewsSurface() throws Exception {
        // The watch starts before any view exists, so the first start finds no surface to render
        // on.
        String out = run("[{'decoder':'video/avc','width':1920,'height':1080,'frameRates':{'1920x1080':[60,120]}}," + JOIN
                + "{'call':'PartyCore.startWatchingShareScreen','args':['{\\'width\\':1280,\\'height\\':720,\\'sps\\':\\'AAAAAWdCwB/aAUAW5A==\\',\\'pps\\':\\'AAAAAWjOPIA=\\'}']},{'wait':100},"
                + "{'view':'ShareScreenVideoView','tag':2,'layout':[0,0,1080,608],'props':{'screenDisplayMode':'Full'}},{'frames':0},{'drop':2},"
                + "{'view':'ShareScreenVideoView','tag':3,'layout':[0,0,1080,608],'props':{'screenDisplayMode':'Full'}},{'frames':0},"
                + "{'update':3,'props':{'screenDisplayMode':'Other'}},{'frames':0},"
                + "{'call':'PartyCore.stopWatchingShareScreen','args':['{}']},{'wait':100}]");
        // The decoder logs under two tags. Each Surface(...) text becomes S, so the expected lines
        // do not depend on the surface's printed identity.
        String log = ShadowLog.getLogs().stream().filter(l -> l.tag.equals("Party") || l.tag.equals("partycore"))
                .map(l -> l.msg.replaceAll("Surface\\(.*", "S")).collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("init\nCodec name: device.video.avc.decoder"));
        assertTrue(log, log.contains("start: 1280 x 720\nNo valid surface to render"));
        // Resuming restarts the decoder at the stream's 1280x720, and the input format carries the
        // stream's two config buffers as csd-0 and csd-1.
        assertTrue(log, log.contains("setSurface: Full S\nSurface changed\nsurface resumed: resumed=1 updates=0\nResumed\nstart: 1280 x 720\n"
                + "Input format: {csd-1=java.nio.DirectByteBuffer[pos=0 lim=8 cap=8], mime=video/avc, width=1280, height=720, csd-0=java.nio.DirectByteBuffer[pos=0 lim=13 cap=13]}"));
        assertTrue(log, log.contains("setSurface: Full null\nSurface changed\nsurface paused: resumed=0 updates=0\nPaused\n"
                + "setSurface: Full S\nSurface changed\nsurface resumed: resumed=1 updates=0\nResumed"));
        assertTrue(log, log.contains("setSurface: Other S\nSurface changed\nsurface updated: resumed=1 updates=1\nSurface updated"));
        // stopWatching stops and releases the decoder. A second stop then finds it not started.
        assertTrue(log, log.contains("stop\nrelease\nstop\nNot started\nwatch ended, decoder stopped true and released"));
        assertFalse(out, out.contains("REJECT"));
    }

    /** The microphone lost (another app takes the audio focus) is muted, as the engine tells it. */
    @Test
    public void microphoneLossMutesTheMicrophone() throws Exception {
        // The focus loss mutes first. The toggle then resolves null and unmutes, and these three
        // lines must be adjacent in the output.
        String out = run("[" + JOIN + "{'audioFocus':'LOSS_TRANSIENT'},{'wait':100},{'call':'PartyCore.toggleMicMute','args':['a1']},{'wait':100}]");
        assertTrue(out, out.contains("EVENT [onMicStateChanged, {onMicStateChanged={\"accountId\":\"a1\",\"isMuted\":true}}]\n"
                + "RESOLVE [null]\nEVENT [onMicStateChanged, {onMicStateChanged={\"accountId\":\"a1\",\"isMuted\":false}}]"));
    }

    @Test
    public void foregroundNotificationTapAndNativeNotification() throws Exception {
        // The tap step uses the id the notification was posted with. A native notification's
        // payload is passed on to JavaScript as its JSON text.
        String out = run("[" + JOIN + "{'call':'PartyCore.startForegroundService','args':['Friends','In voice chat','Tap to return']},{'wait':100},"
                + "{'notifications':1},{'tapNotification':1991605310},{'nativeNotification':'{\\'type\\':\\'invite\\'}'},{'wait':100}]");
        // The posted notification is ongoing and sits on the party channel with the given title
        // and text.
        assertTrue(out, out.contains("NOTIFICATION 1991605310 channel=040_Party title=Friends text=In voice chat ongoing=true"));
        // Tapping starts TopActivity with the tap action and also emits the tapped event.
        assertTrue(out, out.contains("STARTED activity Intent { act=com.ralverio.party.action.TAP_NOTIFICATION flg=0x4000000 cmp=com.alvilia.psxandroid/.activity.TopActivity }"));
        assertTrue(out, out.contains("EVENT [PARTY_EVENT_TYPE_FOREGROUND_SERVICE_NOTIFICATION_TAPPED, {PARTY_EVENT_TYPE_FOREGROUND_SERVICE_NOTIFICATION_TAPPED=}]"));
        assertTrue(out, out.contains("EVENT [VOICE_CHAT_NOTIFICATION_EVENT_TYPE_RECEIVE, {VOICE_CHAT_NOTIFICATION_EVENT_TYPE_RECEIVE={\"type\":\"invite\"}}]"));
    }
}
