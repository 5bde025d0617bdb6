/*
 * Drives a launched TopActivity under Robolectric through a JsSide and a ViewHost: each test hands
 * run a JSON list of steps that creates views, sends keys, motions, scrolls, drags, waits and
 * module calls, then asserts on the event, promise, callback and key lines JsSide collected. The
 * first run of a test builds the screen and both helpers; later runs in the same test reuse them,
 * so focus, props and listeners from earlier steps carry on. After each test the screen is paused,
 * stopped and destroyed.
 */
package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.CalendarContract;
import android.view.View;

import com.alvilia.psxandroid.activity.TopActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The view and input jobs of the controller-focus, intersection-observer, drag-and-drop and chat
 * libraries, driven through MainApplication's own packages on the launched screen as the view mode
 * of the start command drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Holds the GIF and JPEG files written by the message-module test; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built lazily by the first run of a test and null before it, which is what closeScreen's
     * guard relies on.
     */
    private JsSide js;
    private ViewHost host;
    private ActivityController<TopActivity> screen;

    /** The screen goes, so its views leave the window (the libraries' statics keep what is attached). */
    @After
    public void closeScreen() {
        // A test that fails before its first run never created a screen, so there is nothing to
        // close.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Returns only the lines produced by this call, since out is cleared first, and keeps only
     * lines with the listed prefixes, dropping any that name RNBranch or topScroll. Assertions
     * therefore see events, promise results, callbacks, key and drag results, commits and grants
     * of the steps just run.
     */
    private List<String> run(String steps) throws Exception {
        if (host == null) {
            // setup() takes the activity through create, start and resume, so views can be
            // attached before any step runs.
            screen = Robolectric.buildActivity(TopActivity.class).setup();
            TopActivity activity = screen.get();
            js = new JsSide(RuntimeEnvironment.getApplication(), activity);
            host = new ViewHost(js, activity);
            // Anything this adds to out is cleared two lines below and never reaches a test's
            // assertions.
            js.idle();
        }
        js.out.clear();
        // Steps are written with single quotes to avoid escaping in Java; every single quote
        // becomes a double quote, so a step value cannot hold a literal apostrophe.
        host.run(steps.replace('\'', '"'));
        return js.out.stream().filter(l -> l.startsWith("EVENT") || l.startsWith("RESOLVE") || l.startsWith("REJECT")
                || l.startsWith("CALLBACK") || l.startsWith("KEY") || l.startsWith("STARTED") || l.startsWith("DRAG")
                || l.startsWith("COMMIT") || l.startsWith("GRANT")).filter(l -> !l.contains("RNBranch") && !l.contains("topScroll")).collect(Collectors.toList());
    }

    /**
     * Builds one 100x100 focusable view step with a trailing comma, so calls concatenate directly;
     * props is pasted raw and must start with a comma. Example: focusable(2, "g", "a", 0, 0, "")
     * gives tag 2 at 0,0 whose full focus path is g/a.
     */
    private static String focusable(int tag, String path, String id, int x, int y, String props) {
        return "{'view':'PSMFocusableView','tag':" + tag + ",'layout':[" + x + "," + y + ",100,100],"
                + "'props':{'parentPath':'" + path + "','focusId':'" + id + "'" + props + "}},";
    }

    /** Three focusables in a row and a column: a at 0,0, b below it, c right of it; a focused. */
    private void grid(String path, String extraA) throws Exception {
        // Connects a device named Pad, subscribes to PSMControllerEvent and enables focus before
        // the views exist; b sits at y 150, directly under a, and c at x 150, directly right of a,
        // and extraA goes only to a.
        run("[{'connect':'Pad'},{'call':'PSMFocusManager.addListener','args':['PSMControllerEvent']},"
                + "{'call':'PSMFocusManager.enableFocus'},"
                + focusable(2, path, "a", 0, 0, extraA) + focusable(3, path, "b", 0, 150, "") + focusable(4, path, "c", 150, 0, "")
                + "{'call':'PSMFocusManager.requestFocus','args':['" + path + "/a',false]}]");
    }

    @Test
    public void gamepadMovesFocusPressesAndConnectionReachJs() throws Exception {
        // Afterwards focus is on g/a with tags 2, 3 and 4 for a, b and c.
        grid("g", "");
        // Only A_OR_CROSS is allow-listed, so the B press still gives the focused view
        // onPressCancel but sends no PSMControllerEvent.
        List<String> out = run("[{'call':'PSMFocusManager.updateButtonEventAllowList','args':[['A_OR_CROSS']]},"
                + "{'key':'DPAD_DOWN','device':'Pad'},{'key':'BUTTON_A','device':'Pad'},{'key':'BUTTON_B','device':'Pad'},"
                + "{'motion':{'AXIS_HAT_Y':-1},'device':'Pad'},{'motion':{'AXIS_HAT_Y':0},'device':'Pad'},"
                + "{'key':'DPAD_RIGHT','device':'keyboard'},{'disconnect':'Pad'}]");
        // DPAD_DOWN from a finds b below it: a gets onFocusOut and b onFocusIn, both naming the
        // same pair of paths.
        assertTrue(out.toString(), out.contains("EVENT [2, onFocusOut, {prevFocus=g/a, nextFocus=g/b}]"));
        assertTrue(out.contains("EVENT [3, onFocusIn, {prevFocus=g/a, nextFocus=g/b}]"));
        // BUTTON_A is pressed while b holds focus, so b receives the accept press.
        assertTrue(out.contains("EVENT [3, onPressAccept, {}]"));
        assertTrue(out.contains("EVENT [3, onPressCancel, {}]"));
        // The hat's motion reaches the controller library through the activity and moves focus back up.
        assertTrue(out.contains("EVENT [2, onFocusIn, {prevFocus=g/b, nextFocus=g/a}]"));
        // Only allow-listed buttons reach JS as button presses.
        assertTrue(out.contains("EVENT [PSMControllerEvent, {type=buttonPressEvent, subType=onPress, buttonId=A_OR_CROSS}]"));
        // B_OR_CIRCLE is not in the allow list set above, so no button event names it.
        assertFalse(out.toString().contains("buttonId=B_OR_CIRCLE"));
        // A keyboard's arrow is Android's: it moves no controller focus.
        assertTrue(out.contains("KEY DPAD_RIGHT down from keyboard taken=false"));
        // Hat up moved focus from b back to a, and the keyboard's DPAD_RIGHT would have reached c
        // had it been taken, so focus ending on g/a shows both.
        assertEquals("g/a", com.ralverio.psmobilerncontrollerfocus.FocusNavigator.INSTANCE.getCurrentFocusPath());
        // After disconnecting Pad no controller remains, so the list is empty.
        assertTrue(out.contains("EVENT [PSMControllerEvent, {type=controllerConnectionStatusEvent, hasController=false, connectedControllers=[]}]"));
        // An unknown sound is no error.
        assertEquals(List.of(), run("[{'call':'PSMFocusManager.playSound','args':['no-such-sound']}]"));
    }

    @Test
    public void focusSearchKeepsToItsDirectionAndConeAndFollowsExplicitNextFocus() throws Exception {
        // a carries nextFocusDown pointing at c, which lies to its right, not below.
        grid("s", ",'nextFocusDown':'s/c'");
        // Nothing lies above a: focus stays.
        assertFalse(run("[{'key':'DPAD_UP','device':'Pad'}]").toString().contains("onFocusIn"));
        // Explicit nextFocusDown wins over the geometry (b lies below).
        assertTrue(run("[{'key':'DPAD_DOWN','device':'Pad'}]").contains("EVENT [4, onFocusIn, {prevFocus=s/a, nextFocus=s/c}]"));
        // From c, left finds a; b lies outside the 90 degree cone to the left.
        assertTrue(run("[{'key':'DPAD_LEFT','device':'Pad'}]").contains("EVENT [2, onFocusIn, {prevFocus=s/c, nextFocus=s/a}]"));
        // A disabled candidate is skipped.
        run("[{'update':3,'props':{'focusDisabled':true}},{'update':2,'props':{'nextFocusDown':null}}]");
        // With b disabled and a's explicit target cleared, nothing focusable remains below a, so
        // focus does not move.
        assertFalse(run("[{'key':'DPAD_DOWN','device':'Pad'}]").toString().contains("onFocusIn"));
        // A narrow field of view leaves out what a wide one finds.
        run("[{'update':3,'props':{'focusDisabled':false}},{'view':'PSMFocusableView','tag':5,'layout':[150,150,100,100],"
                + "'props':{'parentPath':'s','focusId':'d'}},{'update':2,'props':{'fieldOfViewRight':10}},{'update':3,'props':{'focusDisabled':true}},"
                + "{'update':4,'props':{'focusDisabled':true}}]");
        // Focus is on a and c is disabled; d's centre lies 150 right and 150 down of a's, 45
        // degrees off the rightward axis, so a field of 10 leaves it out.
        assertFalse(run("[{'key':'DPAD_RIGHT','device':'Pad'}]").toString().contains("onFocusIn"));
        // Widening fieldOfViewRight to 170 takes in d, 45 degrees off the axis.
        assertTrue(run("[{'update':2,'props':{'fieldOfViewRight':170}},{'key':'DPAD_RIGHT','device':'Pad'}]")
                .contains("EVENT [5, onFocusIn, {prevFocus=s/a, nextFocus=s/d}]"));
        // A removed focusId (null) leaves the view out of the paths.
        run("[{'update':5,'props':{'focusId':null}}]");
        // Once d loses its focusId it has no path, so no later move may land on s/d.
        assertFalse(run("[{'key':'DPAD_LEFT','device':'Pad'},{'key':'DPAD_RIGHT','device':'Pad'}]").toString().contains("nextFocus=s/d"));
    }

    @Test
    public void highlightIsDrawnAroundTheFocusWithItsStyle() throws Exception {
        grid("h", ",'focusHighlightStyle':{'topInset':10,'leftInset':20}");
        // Child 3 of the root is the one added after the three focusables, which take indices 0 to
        // 2.
        View highlight = ((android.view.ViewGroup) host.view(1)).getChildAt(3);
        assertEquals("PSMFocusHighlightView", highlight.getClass().getSimpleName());
        // a is at 0,0 100x100; insets move its edges in, 5 px of padding go around.
        assertEquals(20 - 5, highlight.getLeft());
        // Top: a's top 0 plus topInset 10, minus the 5 px padding, is 5; left likewise is 20 - 5 =
        // 15.
        assertEquals(10 - 5, highlight.getTop());
        // No right inset is set, so the right edge is a's right 100 plus 5 px padding.
        assertEquals(100 + 5, highlight.getRight());
        run("[{'update':2,'props':{'focusHighlightStyle':{'hidden':true}}}]");
        // Hiding the style removes the highlight, leaving only the three focusables.
        assertEquals(3, ((android.view.ViewGroup) host.view(1)).getChildCount());
    }

    @Test
    public void interceptorTakesAllowListedGamepadKeysAndTheActivityRoutesTheRest() throws Exception {
        // The module allow-list holds A and B, but the interceptor view's own list holds only A;
        // keys with a target go to view 2, keys without one go through the activity.
        List<String> out = run("[{'connect':'Pad'},{'call':'PSMFocusManager.addListener','args':['PSMControllerEvent']},"
                + "{'call':'PSMFocusManager.updateButtonEventAllowList','args':[['A_OR_CROSS','B_OR_CIRCLE']]},"
                + "{'view':'PSMControllerInterceptorView','tag':2,'layout':[0,0,300,300],'props':{'enabled':true,'buttonAllowList':['A_OR_CROSS']}},"
                + "{'key':'BUTTON_A','device':'Pad','target':2},{'key':'BUTTON_B','device':'Pad','target':2},"
                + "{'key':'ENTER','device':'keyboard','target':2},{'update':2,'props':{'enabled':false}},"
                + "{'key':'BUTTON_A','device':'Pad','target':2},{'key':'BUTTON_B','device':'Pad'},{'key':'ENTER','device':'keyboard'}]");
        // While enabled, the view takes the allow-listed BUTTON_A and reports it as a button
        // press.
        assertTrue(out.contains("KEY BUTTON_A down from Pad taken=true"));
        assertTrue(out.contains("EVENT [PSMControllerEvent, {type=buttonPressEvent, subType=onPress, buttonId=A_OR_CROSS}]"));
        // B is not on the view's list and ENTER comes from a keyboard, so the view takes neither.
        assertTrue(out.contains("KEY BUTTON_B down from Pad taken=false"));
        assertTrue(out.contains("KEY ENTER down from keyboard taken=false"));
        // Disabled, the view takes nothing; the activity hands the gamepad's key to the controller library.
        assertEquals(1, out.stream().filter(l -> l.equals("KEY BUTTON_A down from Pad taken=false")).count());
        // Sent without a target, B goes through the activity to the controller library, which
        // takes it and emits the event because B is on the module allow-list.
        assertTrue(out.contains("KEY BUTTON_B down from Pad taken=true"));
        assertTrue(out.contains("EVENT [PSMControllerEvent, {type=buttonPressEvent, subType=onPress, buttonId=B_OR_CIRCLE}]"));
        assertFalse(out.toString().contains("buttonId=ENTER"));
    }

    /**
     * A 300x300 scroll view, tag 2, whose content, tag 3, is 1200 px tall; the trailing comma lets
     * steps follow directly.
     */
    private static final String SCROLLER = "{'view':'RCTScrollView','tag':2,'layout':[0,0,300,300]},"
            + "{'view':'RCTView','tag':3,'parent':2,'layout':[0,0,300,1200]},";

    @Test
    public void intersectionRatiosAreSentAsTheChildScrollsInAndOut() throws Exception {
        // The 200 px observer spans y 400 to 600 and the viewport is 300 px: at scroll 150 the
        // view shows 150 to 450, 50 px of it; at 200, 100 px; at 400, all 200; at 0, none. The
        // threshold list is given unsorted.
        List<String> out = run("[" + SCROLLER
                + "{'view':'PSMIntersectionObserver','tag':4,'parent':3,'layout':[0,400,300,200],'props':{'threshold':[1,0,0.5]}},"
                + "{'wait':200},{'scroll':2,'y':150},{'wait':200},{'scroll':2,'y':200},{'wait':200},"
                + "{'scroll':2,'y':400},{'wait':200},{'scroll':2,'y':0},{'wait':200}]");
        List<String> ratios = ratios(out);
        // 50 px of 200 is under 0.5 (band 0), 100 px reaches 0.5, all of it 1; out of sight is not intersecting.
        assertEquals(List.of("true 0.25", "true 0.5", "true 1.0", "false 0.0"), ratios);
    }

    @Test
    public void intersectionOnlyOnceDisabledAndDelayActAsSet() throws Exception {
        // A device's clock has run for a while since it booted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // All three observers lie inside the first 300 px and start visible; scrolling to 600
        // takes all three out of sight.
        List<String> out = run("[" + SCROLLER
                + "{'view':'PSMIntersectionObserver','tag':4,'parent':3,'layout':[0,100,300,100],'props':{'threshold':[0],'onlyOnce':true}},"
                + "{'view':'PSMIntersectionObserver','tag':5,'parent':3,'layout':[0,100,300,100],'props':{'threshold':[0],'disabled':true}},"
                + "{'view':'PSMIntersectionObserver','tag':6,'parent':3,'layout':[0,100,300,100],'props':{'threshold':[0],'delay':1000}},"
                + "{'wait':200},{'scroll':2,'y':600},{'wait':300}]");
        // 5 never reports; 6 waits a second after its first report before the next.
        assertEquals(List.of("4 true", "6 true"), intersections(out));
        // 4 reported once and stays silent.
        assertEquals(List.of("6 false"), intersections(run("[{'wait':1000}]")));
    }

    /**
     * substring(7, 8) takes the single character after "EVENT [", the tag, so it holds only for
     * one-digit tags; the replace turns the whole line into " true" or " false". Example: a line
     * for tag 6 with isIntersecting=true becomes "6 true".
     */
    private static List<String> intersections(List<String> out) {
        return out.stream().filter(l -> l.contains("onIntersectionChange")).map(l -> l.substring(7, 8)
                + l.replaceAll(".*isIntersecting=(\\w+).*", " $1")).collect(Collectors.toList());
    }

    /**
     * find() drops lines without the pattern; the visibility ratio is matched but not kept.
     * Example: "isIntersecting=true, visibilityRatio=1.0, intersectionRatio=0.25" gives "true
     * 0.25".
     */
    private static List<String> ratios(List<String> out) {
        Pattern p = Pattern.compile("isIntersecting=(\\w+), visibilityRatio=[\\d.]+, intersectionRatio=([\\d.]+)");
        return out.stream().map(p::matcher).filter(Matcher::find).map(m -> m.group(1) + " " + m.group(2)).collect(Collectors.toList());
    }

    @Test
    public void messageModuleMeasuresGifsNamesLanguagesResizesImagesAndAddsEvents() throws Exception {
        File gif = folder.newFile("a.gif");
        // Two frames lasting 10 and 25 hundredths of a second, 350 ms in all, which is the first
        // RESOLVE below.
        Files.write(gif.toPath(), gif(10, 25));
        File jpeg = folder.newFile("a.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 1000x500 bitmap, width twice the height, so reductions can be checked against that
            // ratio.
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The first showEventEditView runs before any handler for the insert intent exists and
        // yields no line; the handler step registers one, so only the second call starts an
        // activity, and the result with request code 10000 answers it.
        List<String> out = run("[{'call':'Message.getGifDuration','args':['file://" + gif + "']},"
                + "{'call':'Message.getGifDuration','args':['http://example.invalid/a.gif']},"
                + "{'call':'Message.identifyLanguage','args':['Das ist ein kleiner Satz auf Deutsch, nicht wahr?']},{'wait':4000},"
                + "{'call':'Message.reduceImage','args':[['file://" + jpeg + "']]},{'wait':1500},"
                + "{'call':'Message.resizeToSquare','args':['file://" + jpeg + "']},{'wait':1500},"
                + "{'call':'Message.reduceImage','args':[[]]},{'wait':500},"
                + "{'call':'Message.showEventEditView','args':['Party',1000]},"
                + "{'handler':'com.example.calendar','action':'android.intent.action.INSERT','data':'" + CalendarContract.Events.CONTENT_URI + "'},"
                + "{'call':'Message.showEventEditView','args':['Party',1000]},{'activityResult':0,'requestCode':10000}]");
        assertEquals("RESOLVE [350]", out.get(0));
        assertEquals("REJECT [General, Uri scheme is not supported.]", out.get(1));
        // The regex asks for a German tag with a confidence of at least 0.9.
        assertTrue(out.get(2), out.get(2).matches("RESOLVE \\[\\[\\{confidence=0\\.9\\d*, languageTag=de}.*"));
        Matcher reduced = Pattern.compile("uri=file://([^,]+), imageType=jpeg").matcher(out.get(3));
        // 768x384 keeps the 2:1 ratio of the 1000x500 source.
        assertTrue(out.get(3), reduced.find() && out.get(3).contains("width=768.0") && out.get(3).contains("height=384.0"));
        Matcher square = Pattern.compile("uri=file://([^,}]+)").matcher(out.get(4));
        assertTrue(square.find());
        // Decodes the file named in the resolved uri to check the square side on disk.
        assertEquals(160, BitmapFactory.decodeFile(square.group(1)).getHeight());
        // An empty list of images is rejected as not found.
        assertEquals("REJECT [NotFound, java.io.FileNotFoundException: No Image Path.]", out.get(5));
        // No calendar app: nothing starts. With one, the insert intent starts and its answer comes back.
        assertTrue(out.get(6), out.get(6).startsWith("STARTED activity Intent { act=android.intent.action.INSERT dat=content://com.android.calendar/")
                && out.get(6).contains("title=Party") && out.get(6).contains("beginTime=1000000"));
        // Result code 0 is reported as canceled and not saved; startTime keeps the value passed
        // in.
        assertEquals("CALLBACK [{saved=false, canceled=true, startTime=1000}]", out.get(7));
        // Eight lines in all confirm the first showEventEditView added nothing.
        assertEquals(8, out.size());
    }

    /** A 1x1 two-frame GIF whose frames last the given hundredths of a second. */
    private static byte[] gif(int... delays) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1});
        for (int delay : delays) {
            // Each loop pass appends one frame; the delay goes in as a single byte, so only values
            // 0 to 255 keep their value.
            out.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, 0, (byte) delay, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0});
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    @Test
    public void dragOverTheDropZoneReportsItsStatusAndTheDrop() throws Exception {
        // The zone is 400 px tall with 50 px offsets top and bottom, so at density 1 the inside
        // runs from y 50 to 350; tag 3 is draggable and tag 4 takes the same content type.
        List<String> out = run("[{'view':'PsMobileRnDropZoneDetector','tag':2,'layout':[0,0,320,400],'props':{'topOffset':50,'bottomOffset':50}},"
                + "{'view':'DrabeVoView','tag':3,'parent':2,'layout':[10,100,100,100],'props':{'draggable':true,'contentTypes':['text/x-card'],'contentJSON':'{}'}},"
                + "{'view':'DrabeVoView','tag':4,'parent':2,'layout':[150,100,100,100],'props':{'contentTypes':['text/x-card']}},"
                + "{'command':3,'name':'showDragReady'}]");
        // showDragReady dims the source to half alpha; startDrag below restores it.
        assertEquals(0.5f, host.view(3).getAlpha(), 0f);
        // Points: (60,150) inside, (60,40) above, (60,380) below, and (200,150) over tag 4, which
        // spans x 150 to 250.
        out = run("[{'command':3,'name':'startDrag'},{'drag':[[60,150],[60,40],[60,380],[200,150]]}]");
        assertEquals(1f, host.view(3).getAlpha(), 0f);
        // Offsets of 50 dp at a density of 1: y 40 and y 380 lie outside the zone.
        assertEquals(List.of(true, false, true), out.stream().filter(l -> l.contains("onDropZoneStatusChanged")).limit(3)
                .map(l -> l.contains("isInDropZone=true")).collect(Collectors.toList()));
        // The drop lands on tag 4, which receives the contentJSON of tag 3.
        assertTrue(out.contains("EVENT [4, onDropReceived, {contentJSON={}}]"));
        assertTrue(out.contains("DRAG dropped=true"));
        // A view that takes no drops, or a drop beside every target, fails the drag.
        out = run("[{'update':4,'props':{'dropDisabled':true}},{'command':3,'name':'startDrag'},{'drag':[[200,150]]}]");
        assertTrue(out.contains("EVENT [3, onDropFailed, {}]"));
        assertFalse(out.toString().contains("onDropReceived"));
        // Not draggable: no drag starts.
        assertEquals(List.of("DRAG none started"), run("[{'command':4,'name':'startDrag'},{'drag':[[60,150]]}]"));
    }

    @Test
    public void aGifFromTheKeyboardReachesJsOnlyWhereEnabled() throws Exception {
        List<String> out = run("[{'view':'AndroidTextInput','tag':2,'layout':[0,0,300,80],'props':{'onChangeGifImage':true}},"
                + "{'commitContent':2,'uri':'content://kbd/gif/1'},"
                + "{'view':'AndroidTextInput','tag':3,'layout':[0,100,300,80]},{'commitContent':3,'uri':'content://kbd/gif/2'}]");
        // Only tag 2 sets onChangeGifImage: its content is taken and reported, while tag 3's is
        // refused and sends no event.
        assertEquals(List.of("EVENT [2, gifImageChangeEvent, {uri=content://kbd/gif/1}]", "COMMIT content://kbd/gif/1 taken=true",
                "COMMIT content://kbd/gif/2 taken=false"), out);
    }

    @Test
    public void permissionsAreCheckedAndTheRequestIsAnsweredThroughTheScreen() throws Exception {
        // Index order: 0 to 2 are checks, 3 the started permission screen for CAMERA and 4 its
        // answer, 5 and 6 the same for BLUETOOTH_CONNECT, 7 and 8 notifications before and after
        // the grant, 9 the refused grant, 10 the later check, 11 openSettings' result and 12 the
        // settings activity it starts.
        List<String> out = run("[{'call':'RNPermissions.check','args':['android.permission.CAMERA']},"
                + "{'call':'RNPermissions.checkMultiple','args':[['android.permission.CAMERA','android.permission.NOT_ONE']]},"
                + "{'call':'RNPermissions.check','args':['android.permission.WAKE_LOCK']},"
                + "{'call':'RNPermissions.request','args':['android.permission.CAMERA']},{'grant':'CAMERA'},"
                + "{'call':'RNPermissions.request','args':['android.permission.BLUETOOTH_CONNECT']},{'grant':'BLUETOOTH_CONNECT'},"
                + "{'call':'RNPermissions.checkNotifications'},{'grant':'POST_NOTIFICATIONS'},{'call':'RNPermissions.checkNotifications'},"
                + "{'grant':'READ_CONTACTS'},{'call':'RNPermissions.check','args':['android.permission.READ_CONTACTS']},"
                + "{'call':'RNPermissions.openSettings'}]");
        // A normal permission that the manifest declares is granted at install.
        assertEquals(List.of("RESOLVE [denied]", "RESOLVE [{android.permission.CAMERA=denied, android.permission.NOT_ONE=unavailable}]",
                "RESOLVE [granted]"), out.subList(0, 3));
        // The system's permission screen is started; the user's answer resolves the request, and a later request shows it again.
        assertTrue(out.get(3), out.get(3).contains("REQUEST_PERMISSIONS") && out.get(3).contains("[android.permission.CAMERA]"));
        assertEquals("RESOLVE [granted]", out.get(4));
        assertTrue(out.get(5), out.get(5).contains("REQUEST_PERMISSIONS") && out.get(5).contains("[android.permission.BLUETOOTH_CONNECT]"));
        // Notifications are off until POST_NOTIFICATIONS is granted; one the manifest does not declare stays denied.
        assertEquals(List.of("RESOLVE [granted]", "RESOLVE [{settings={}, status=denied}]", "RESOLVE [{settings={}, status=granted}]",
                "GRANT READ_CONTACTS refused: the manifest does not declare it", "RESOLVE [denied]", "RESOLVE [true]"), out.subList(6, 12));
        // openSettings starts the app's details page in the system settings.
        assertTrue(out.get(12), out.get(12).contains("act=android.settings.APPLICATION_DETAILS_SETTINGS"));
    }
}
