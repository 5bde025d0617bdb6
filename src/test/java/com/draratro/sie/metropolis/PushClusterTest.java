/*
 * Drives the push module end to end through a scripted host: each run() call clears the captured
 * JavaScript output, passes a step list to the ViewHost and returns the lines that came back. The
 * single test first asks for a server address, then initializes and starts the module against it,
 * pushes one message and checks the requests the server saw, the events and the resolved state. It
 * then stops the connection and starts again against an address request that answers with an
 * error.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertTrue;

import com.alvilia.psxandroid.activity.TopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The push cluster job (BravoNix) against the push server stand-in, through MainApplication's own
 * packages. BravoNix and its socket are one per process, so the job runs as one sequence.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClusterTest {
    private JsSide js;
    private ViewHost host;
    /**
     * These fields are built inside the test; closeScreen uses this one, so a test that fails
     * before the screen exists also fails in teardown with a NullPointerException.
     */
    private ActivityController<TopActivity> screen;

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    private String run(String steps) throws Exception {
        js.out.clear();
        // Single quotes in a step list become double quotes, so JSON can be written without
        // escaping. A Java "\\'" therefore arrives as \", an escaped quote inside a JSON string
        // value.
        host.run(steps.replace('\'', '"'));
        // Step echoes and lines mentioning RNBranch are dropped, so the assertions and the address
        // extraction see only module and server output.
        List<String> lines = js.out.stream().filter(l -> !l.startsWith("STEP") && !l.contains("RNBranch")).collect(Collectors.toList());
        return String.join("\n", lines);
    }

    @Test
    public void startConnectsReceivesAndStops() throws Exception {
        screen = Robolectric.buildActivity(TopActivity.class).setup();
        js = new JsSide(RuntimeEnvironment.getApplication(), screen.get());
        host = new ViewHost(js, screen.get());
        // The address step leaves a single line, "PUSH SERVER " followed by the url, so removing
        // the prefix leaves the url that initialize passes as the userNotificationManager value.
        String url = run("[{'pushServer':0}]").replace("PUSH SERVER ", "");
        String out = run("[{'call':'NativeTelemetryEventEmitter.addListener','args':['x']},{'accessToken':'tok-1'},"
                + "{'call':'BravoNix.initialize','args':['np',{'std:userNotificationManager':'" + url + "'}]},"
                + "{'call':'BravoNix.start','args':['12345']},{'wait':1500},"
                + "{'pushSend':'{\\'accountId\\':123,\\'dataType\\':\\'x\\'}'},{'wait':300},{'call':'BravoNix.getMockWebSocketState'}]");
        assertTrue(out, out.contains("PUSH SERVER got POST /np/serveraddr keepAliveStatusType=6&fields=keepAliveStatus&version=3.0 Authorization=Bearer tok-1"));
        assertTrue(out, out.contains("PUSH SERVER got GET /np/pushNotification  Authorization=Bearer tok-1 X-PSN-APP-VER=26.11.2"));
        assertTrue(out, out.contains("EVENT [BravoNixConnectionStateChanged, {revision=2.0}]"));
        // A numeric accountId reaches JavaScript as a string.
        assertTrue(out, out.contains("EVENT [WebSocketMessageReceived, {\"accountId\":\"123\",\"dataType\":\"x\"}]"));
        assertTrue(out, out.contains("RESOLVE [{connectionStatus=connected, enabled=false, revision=2.0}]"));
        out = run("[{'call':'BravoNix.stop'},{'wait':500},{'call':'BravoNix.getMockWebSocketState'}]");
        assertTrue(out, out.contains("PUSH SERVER socket closed 4101"));
        assertTrue(out, out.contains("connectionStatus=disconnected"));
        // An error answer to the address request is reported with its HTTP status and the server's error code.
        out = run("[{'pushAddressError':[403,'{\\'error\\':{\\'message\\':\\'denied\\',\\'code\\':2174977,"
                + "\\'retryIntervalMin\\':1,\\'retryIntervalMax\\':2}}']},{'call':'BravoNix.start','args':['12345']},{'wait':500},"
                + "{'call':'BravoNix.stop'},{'wait':300}]");
        assertTrue(out, out.contains("errorMessage=Connection failed: Failed to get server address, statusCode=403, errorCode=2183213057"));
    }
}
