/*
 * Hosts the older web-app client in a ViewHost on a TopActivity and drives it through a JSON list
 * of steps. The first step configures webAppClient with scopes and with ignore, whitelist and
 * blacklist url patterns, and the remaining steps navigate. The NAVIGATE lines, EVENT lines and
 * opened intents are collected in JsSide's out.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvilia.psxandroid.activity.TopActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The older sign-in generation's web-app client (WebAppClient and its handlers) behind the older Landspeeder web
 * view's client, as the view mode's webAppClient step hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderWebAppHandlersTest {
    private ActivityController<TopActivity> screen;

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    private String run(String steps) throws Exception {
        screen = Robolectric.buildActivity(TopActivity.class).setup();
        JsSide js = new JsSide(RuntimeEnvironment.getApplication(), screen.get());
        ViewHost host = new ViewHost(js, screen.get());
        js.idle();
        js.out.clear();
        // The ignored host is also matched by the whitelist pattern, so the order in which the
        // handlers are asked decides what happens to it.
        host.run(("[{'webAppClient':2,'scopes':[1,2],'ignore':['https://ignored\\\\.example/.*'],"
                + "'whitelist':['https://(allowed|ignored)\\\\.example/.*'],'blacklist':['https://outside\\\\.example/.*']}," + steps + "]")
                .replace('\'', '"'));
        return String.join("\n", js.out);
    }

    @Test
    public void accountPageCommandsReachJavaScript() throws Exception {
        // A plain https page is not overridden and reports topLoadingFinish with its url as the
        // title. The close and error urls become events, and the error code arrives as the number
        // 12.0.
        String out = run("{'navigate':2,'url':'https://cert.vno.co.kr/signin'},{'navigate':2,'url':'scepsappint://close'},"
                + "{'navigate':2,'url':'scepsappint://error?code=12'}");
        assertTrue(out, out.contains("NAVIGATE https://cert.vno.co.kr/signin overridden=false"));
        assertTrue(out, out.contains("EVENT [2, topLoadingFinish, {canGoBack=false, loading=false, title=https://cert.vno.co.kr/signin"));
        assertTrue(out, out.contains("EVENT [2, customSchemeClose"));
        assertTrue(out, out.contains("EVENT [2, customSchemeError, {code=12.0"));
    }

    @Test
    public void uriPatternsAndHandlerRules() throws Exception {
        // Trace: the ignored url is overridden and not opened, while the blacklisted one is opened
        // outside. code=12a sends no error event, and signout sends the signed-out event. The
        // encoded url of openexternalurl is decoded and opened with the new-task flag, and the
        // host outside the whitelist is overridden and opened outside.
        String out = run("{'navigate':2,'url':'https://ignored.example/x'},{'navigate':2,'url':'https://outside.example/y'},"
                + "{'navigate':2,'url':'scepsappint://error?code=12a'},{'navigate':2,'url':'siemsls://signout'},"
                + "{'navigate':2,'url':'sneiprls://openexternalurl?url=https%3A%2F%2Fhelp.example%2F'},{'navigate':2,'url':'https://elsewhere.example/'}");
        // The ignore handler is asked before the whitelist: an ignored url is neither loaded nor opened.
        assertTrue(out, out.contains("NAVIGATE https://ignored.example/x overridden=true"));
        assertFalse(out, out.contains("dat=https://ignored.example"));
        assertTrue(out, out.contains("dat=https://outside.example/"));
        // A code that is no decimal number sends no error event.
        assertFalse(out, out.contains("customSchemeError"));
        assertTrue(out, out.contains("EVENT [2, customSchemeSignedOut"));
        // The page's openexternalurl opens its url outside in a new task; a url no handler takes opens outside.
        assertTrue(out, out.contains("dat=https://help.example/... flg=0x10000000"));
        assertTrue(out, out.contains("NAVIGATE https://elsewhere.example/ overridden=true"));
        assertTrue(out, out.contains("dat=https://elsewhere.example/"));
    }
}
