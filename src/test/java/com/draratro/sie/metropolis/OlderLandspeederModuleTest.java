package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvilia.psxandroid.activity.TopActivity;
import com.draratro.sie.tesseract.ls.client.SsoClientContext;
import com.draratro.sie.tesseract.ls.react.module.sso.LandspeederModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The older app's "Landspeeder" module (not registered: the current one stands), on the current sign-in library,
 * called as JavaScript would call it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class OlderLandspeederModuleTest {
    private ActivityController<TopActivity> screen;

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    private JsSide js() throws Exception {
        screen = Robolectric.buildActivity(TopActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        JsSide js = new JsSide(app, screen.get());
        js.add("OldLandspeeder", () -> new LandspeederModule(js, new SsoClientContext(app)));
        js.idle();
        js.out.clear();
        return js;
    }

    /** Waits until the module has answered with a rejection. */
    private static String awaitReject(JsSide js) throws Exception {
        for (int i = 0; i < 200 && js.out.stream().noneMatch(line -> line.startsWith("REJECT")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return String.join("\n", js.out);
    }

    @Test
    public void signInThroughTheSsoServiceIsRefusedByItsCallerCheck() throws Exception {
        JsSide js = js();
        js.call("OldLandspeeder", "getRequiredRuntimePermissions", "[]");
        js.call("OldLandspeeder", "getDuid", "[]");
        js.call("OldLandspeeder", "signIn", "[\"cid-1\",\"secret\",\"openid\",\"app://redirect\",\"p1\",null,false]");
        String out = awaitReject(js);
        assertTrue(out, out.contains("RESOLVE [[android.permission.INTERNET, android.permission.ACCESS_NETWORK_STATE]]"));
        assertTrue(out, out.contains("RESOLVE [{duid=}]"));
        // The SSO service found is this app's own, whose caller check does not know this app's certificate.
        assertTrue(out, out.contains("REJECT [SSO_SERVICE_PR_C_BIND_FAILED"));
        assertTrue(out, out.contains("\"reason_code\": -2146369535"));
    }

    @Test
    public void signOutOfAnInvalidCacheClearsItAndResolvesWithoutTheService() throws Exception {
        JsSide js = js();
        js.call("OldLandspeeder", "signOut", "[\"u1\",\"s1\",true]");
        js.call("OldLandspeeder", "validateSsoState", "[]");
        assertEquals(List.of("RESOLVE [{}]", "RESOLVE [{sso_validation_state=0.0}]"), js.out);
    }

    @Test
    public void getAccessTokenHandsOnThePreBootSignInResult() throws Exception {
        // The launcher screen has started the pre-boot processor.
        JsSide js = js();
        js.call("OldLandspeeder", "getAccessToken", "[null,null,null,null,null,null,true]");
        String out = awaitReject(js);
        // The pre-boot sign-in ends on the secure resource's absent client values (the native library's stand-in holds
        // none).
        assertTrue(out, out.contains("REJECT [INTERNAL_UNKNOWN"));
        assertTrue(out, out.contains("\"domain\": \"NullPointerException\""));
        // A foreground call is not served: its promise is rejected.
        js.call("OldLandspeeder", "getAccessToken", "[null,null,null,null,null,null,false]");
        out = js.out.get(js.out.size() - 1);
        assertTrue(out, out.startsWith("REJECT [") && out.contains("network request by getAccessToken is not implemented"));
    }
}
