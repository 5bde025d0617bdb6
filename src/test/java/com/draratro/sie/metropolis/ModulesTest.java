package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.device.AppInfo;
import app.sso.SessionManager;
import app.telemetry.TelemetryClient;

import com.alvilia.psxandroid.activity.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class ModulesTest {

    private static JsSide js() throws Exception {
        return new JsSide(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void telemetryFromJavaScriptComesBackAsALoadTimeEvent() throws Exception {
        List<String> out = js().call("NativeTelemetryEventEmitter", "sendLoadTimeDebug", "[[1,2],{\"screen\":\"home\"}]");
        assertEquals("EVENT [NATIVE_LOAD_TIME, {payload={screen=home}, timings=[1.0, 2.0]}]", out.get(0));
    }

    @Test
    public void startTelemetryReachesJavaScriptWithTheSessionAccount() throws Exception {
        JsSide js = js();
        Activity activity = Robolectric.buildActivity(TopActivity.class).get();
        TelemetryClient.getInstance().initialize(activity, SessionManager.getSession(), new AppInfo(activity));
        TelemetryClient.getInstance().sendTelemetry(js);
        assertTrue(js.out.get(0), js.out.get(0).startsWith("EVENT [NATIVE_LOAD_TIME, {payload={"));
        assertTrue(js.out.get(0), js.out.get(0).contains("accountId=" + SessionManager.getSession().getAccountId()));
    }

    @Test
    public void lockScreenAnswersWhetherTheDeviceIsSecured() throws Exception {
        assertEquals("RESOLVE [false]", js().call("LockScreen", "isLockScreenEnabled", "[]").get(0));
    }
}
