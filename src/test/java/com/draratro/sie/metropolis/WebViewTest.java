/*
 * Drives the SsoWebView and the cookie module on a launched TopActivity through JsSide and
 * ViewHost, building both on the first run of a test and reusing them after. Each run clears the
 * collected lines and returns all of them except STEP lines and those naming RNBranch, so page,
 * navigation, cookie and started-activity lines stay visible. Tests join the lines with newlines
 * and search the text, which lets one check span two neighbouring lines, such as an overridden
 * navigation followed by the activity it started.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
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

import java.util.List;
import java.util.stream.Collectors;

/**
 * The SSO web view's jobs (loading, URL routing, commands and back presses, passkeys) and its cookie
 * module, through MainApplication's own packages on the launched screen, as the view mode drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private JsSide js;
    private ViewHost host;
    private ActivityController<TopActivity> screen;

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Unlike ViewsTest's filter, this keeps every line but STEP lines and RNBranch ones, so PAGE,
     * NAVIGATE and COOKIES lines reach the assertions.
     */
    private List<String> run(String steps) throws Exception {
        if (host == null) {
            screen = Robolectric.buildActivity(TopActivity.class).setup();
            js = new JsSide(RuntimeEnvironment.getApplication(), screen.get());
            host = new ViewHost(js, screen.get());
            js.idle();
        }
        js.out.clear();
        host.run(steps.replace('\'', '"'));
        return js.out.stream().filter(l -> !l.startsWith("STEP") && !l.contains("RNBranch")).collect(Collectors.toList());
    }

    /**
     * One SsoWebView step, tag 2, filling 300x400; props is pasted inside the braces and the
     * trailing comma lets further steps follow.
     */
    private static String web(String props) {
        return "{'view':'SsoWebView','tag':2,'layout':[0,0,300,400],'props':{" + props + "}},";
    }

    /**
     * Newline joining lets a contains check assert order, e.g. "overridden=true\nSTARTED" proves
     * the override started an activity right after.
     */
    private static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    public void sourceLoadsWithUserAgentHeadersBodyOrHtml() throws Exception {
        String page = joined(run("[" + web("'appInfo':{'name':'App','version':'1.2'},'accountLocale':{'language':'en','country':'GB'},"
                + "'supportedContents':['store'],'source':{'uri':'https://store.x.gamevendor.example/cart','headers':{'X-A':'1'},'traceId':'t1'}")
                + "{'page':2}]"));
        // The traceId t1 is appended to the URL as a query parameter and the custom header is
        // passed through.
        assertTrue(page, page.contains("url=https://store.x.gamevendor.example/cart?traceId=t1 headers={X-A=1}"));
        // The user agent carries name/version and the account's language-country, here
        // App/1.2/en-GB.
        assertTrue(page, page.contains(" App/1.2/en-GB/"));
        page = joined(run("[{'update':2,'props':{'source':{'uri':'https://store.x.gamevendor.example/pay','method':'POST','body':'a=1'}}},{'page':2},"
                + "{'update':2,'props':{'source':{'html':'<p>hi</p>','baseUrl':'https://my.gameportal.example/'}}},{'page':2}]"));
        assertTrue(page, page.contains("post=https://store.x.gamevendor.example/pay body=a=1"));
        assertTrue(page, page.contains("baseUrl=https://my.gameportal.example/ html=<p>hi</p>"));
    }

    @Test
    public void navigationsAreRoutedBySupportedContents() throws Exception {
        // store and grief are enabled; social is not.
        run("[" + web("'supportedContents':['store','grief']") + "{'page':2}]");
        String out = joined(run("[{'navigate':2,'url':'https://store.x.gamevendor.example/item','title':'Item'},"
                + "{'navigate':2,'url':'siemsls://signout'},{'navigate':2,'url':'scepsappint://error?code=5'},"
                + "{'navigate':2,'url':'sieccresult://close?code=2'},{'navigate':2,'url':'sieccresult://close?code=x'},{'navigate':2,'url':'https://onlinesafetyreport.a.gamegrid.example/r'},"
                + "{'navigate':2,'url':'https://social.gameportal.example/x'},{'navigate':2,'url':'https://direct.vendor.example/q'}]"));
        assertTrue(out, out.contains("NAVIGATE https://store.x.gamevendor.example/item overridden=false"));
        assertTrue(out, out.contains("contentTitleChange, {canGoBack=false, loading=true, title=Item"));
        assertTrue(out, out.contains("topLoadingFinish, {canGoBack=false, loading=false, title=Item"));
        assertTrue(out, out.contains("customSchemeSignedOut"));
        // A numeric code arrives as a double, so 5 becomes 5.0.
        assertTrue(out, out.contains("customSchemeError, {code=5.0"));
        assertTrue(out, out.contains("customSchemeClose, {code=2.0"));
        // A code that is no number stays only in params.
        assertTrue(out, out.contains("customSchemeClose, {canGoBack=false, params={code=x}"));
        assertTrue(out, out.contains("NAVIGATE https://onlinesafetyreport.a.gamegrid.example/r overridden=false"));
        // Social is not enabled: its host opens outside; the allow-list loads in the view.
        assertTrue(out, out.contains("NAVIGATE https://social.gameportal.example/x overridden=true\nSTARTED activity Intent { act=android.intent.action.VIEW"));
        assertTrue(out, out.contains("NAVIGATE https://direct.vendor.example/q overridden=false"));
        // The ignored form of the wallet page is dropped, the other forms open outside; without store, its host does too.
        out = joined(run("[{'navigate':2,'url':'https://account.np.vendoraccount.example/liquid/cam/account/mywallet/add-paypal.action?'},"
                + "{'navigate':2,'url':'https://account.np.vendoraccount.example/liquid/cam/account/mywallet/add-paypal.action?x=1'},"
                + "{'update':2,'props':{'supportedContents':['event']}},{'navigate':2,'url':'https://store.x.gamevendor.example/item'},"
                + "{'navigate':2,'url':'https://social.gameportal.example/x'},{'navigate':2,'url':'myapp://open'}]"));
        // The wallet URL with an empty query is overridden yet followed directly by the next
        // NAVIGATE, so nothing is started for it.
        assertTrue(out, out.contains("add-paypal.action? overridden=true\nNAVIGATE"));
        assertTrue(out, out.contains("add-paypal.action?x=1 overridden=true\nSTARTED activity"));
        assertTrue(out, out.contains("https://store.x.gamevendor.example/item overridden=true\nSTARTED"));
        // Once supportedContents is ['event'], the social host loads in the view instead of
        // opening outside.
        assertTrue(out, out.contains("NAVIGATE https://social.gameportal.example/x overridden=false"));
        assertTrue(out, out.contains("myapp://open overridden=true\nSTARTED activity Intent { act=android.intent.action.VIEW"));
    }

    @Test
    public void commandsBackPressesAndScreenProtection() throws Exception {
        // The view loads a, then navigates to b so one history entry exists; the two back presses
        // and the goBack command are expected to yield backNoContentHistory twice.
        String out = joined(run("[" + web("'supportedContents':['store'],'screenProtectionEnabled':true,'source':{'uri':'https://store.x.gamevendor.example/a'}")
                + "{'navigate':2,'url':'https://store.x.gamevendor.example/b'},{'page':2},{'back':1},{'page':2},{'back':1},"
                + "{'command':2,'name':'goBack'},{'command':2,'name':'reload'},{'update':2,'props':{'screenProtectionEnabled':false}},{'page':2}]"));
        assertTrue(out, out.contains("PAGE url=https://store.x.gamevendor.example/b headers={} canGoBack=true"));
        assertTrue(out, out.contains(" secure=true"));
        // Splitting on the marker gives one piece more than its count, e.g. two occurrences give
        // three pieces.
        assertEquals(out, 2, out.split("backNoContentHistory").length - 1);
        assertTrue(out, out.contains(" secure=false"));
    }

    @Test
    public void passkeyRequestsFailWithoutCredentialProvider() throws Exception {
        // Each escaped quote in the data becomes a backslash and a double quote after run's quote
        // swap, so the page posts the JSON text {"type":"get",...}. Registering a
        // NativeTelemetryEventEmitter listener first lets its telemetry events reach the output.
        String out = joined(run("[{'call':'NativeTelemetryEventEmitter.addListener','args':['x']},"
                + web("'supportedContents':['account'],'source':{'uri':'https://id.a.gameportal.example/signin','traceId':'t9'}")
                + "{'postMessage':2,'object':'webauthn_interface','data':'{\\'type\\':\\'get\\',\\'request\\':{\\'challenge\\':\\'AAEC\\'}}'},{'page':2},"
                + "{'postMessage':2,'object':'webauthn_interface','data':'not json'},{'postMessage':2,'object':'Android','data':'hello'}]"));
        assertTrue(out, out.contains("[\\\"error\\\",\\\"No credentials available\\\",\\\"get\\\"]"));
        // The failed get is reported with parentTracingId t9, taken from the source's traceId, and
        // reason code 3.
        assertTrue(out, out.contains("parentTracingId=t9, errorMessage=No credentials available, reasonCode=3.0, mobileFeatureArea=passkey"));
        // The message that is not JSON is reported with reason code 1.
        assertTrue(out, out.contains("reasonCode=1.0"));
        // A message on the Android object is passed to JS unchanged as onWebKit.
        assertTrue(out, out.contains("EVENT [2, onWebKit, {message=hello}]"));
    }

    @Test
    public void cookieModuleRemovesByNameDomainAndAll() throws Exception {
        // Set without a path attribute, deep=2 gets /shop as its default path from /shop/x, so
        // /shop/y sees it; tok is set for the whole example.org domain. sid is deleted by name, a
        // missing name resolves false, and clearCookies takes both a bare host and a full URL.
        String out = joined(run("[{'cookie':'https://a.example.com/shop/cart','value':'sid=1; path=/'},{'cookie':'https://a.example.com/','value':'lang=en'},"
                + "{'cookie':'https://a.example.com/shop/x','value':'deep=2'},{'cookie':'https://b.example.org/','value':'tok=9; Domain=example.org'},"
                + "{'call':'SsoWebViewCookieManager.deleteCookieByName','args':['sid','https://a.example.com/shop']},{'cookies':'https://a.example.com/shop/y'},"
                + "{'call':'SsoWebViewCookieManager.deleteCookieByName','args':['nope','https://a.example.com/']},"
                + "{'call':'SsoWebViewCookieManager.clearCookies','args':[['a.example.com','https://b.example.org']]},"
                + "{'cookies':'https://a.example.com/shop/y'},{'cookies':'https://www.example.org/'},"
                + "{'call':'SsoWebViewCookieManager.clearAllCookies'},{'cookies':'https://a.example.com/shop/y'},"
                + "{'call':'SsoWebViewCookieManager.getCookiesForUrls','args':[['https://a.example.com/']]}]"));
        assertEquals("RESOLVE [true]\nCOOKIES https://a.example.com/shop/y lang=en; deep=2\nRESOLVE [false]\nRESOLVE [true]\n"
                // Cookies of a deeper path are not seen at the domain's root, so they stay.
                + "COOKIES https://a.example.com/shop/y deep=2\nCOOKIES https://www.example.org/ null\nRESOLVE [true]\n"
                + "COOKIES https://a.example.com/shop/y null\nREJECT [E_UNSUPPORTED, getCookiesForUrls is not available in production builds]", out);
        // sid was deleted by name, so it appears in none of the cookie lines.
        assertFalse(out.contains("sid=1"));
    }
}
