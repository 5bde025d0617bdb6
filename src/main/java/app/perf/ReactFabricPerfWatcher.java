/*
 * Collects React Native Fabric startup markers into a list of timing Bundles, each holding a name,
 * a start and a duration, kept by the single enum instance. Each logFabricMarker call advances a
 * millisecond clock and drops repeated module-setup markers. Until the app counts as rendered, it
 * passes the marker to recordMarker, which pairs start and end markers by base name, and to
 * recordPhase, which records whole-phase totals and sets the completion flags. getPerfData returns
 * the collected events only after REACT_BRIDGELESS_LOADING_END has been seen; before that callers
 * get an empty array.
 */
package app.perf;

import android.os.Bundle;
import android.util.Pair;

import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public enum ReactFabricPerfWatcher implements ReactMarker.FabricMarkerListener {
    INSTANCE;

    /**
     * Splits a marker string at its last underscore: RUN_JS_BUNDLE_START gives base RUN_JS_BUNDLE
     * and suffix START, while a string with no underscore keeps itself as base and gets a null
     * suffix.
     */
    private class FabricPerfMarker {
        public final String marker;
        public final String baseName;
        public final String suffix;
        public final String tag;
        public FabricPerfMarker(String aMarker, String aTag) {
            marker = aMarker;
            int suffixDelim = aMarker.lastIndexOf('_');
            String tempBase = aMarker;
            String tempSuffix = null;
            if (suffixDelim >= 0) {
                tempBase = aMarker.substring(0, suffixDelim);
                tempSuffix = aMarker.substring(suffixDelim + 1);
            }
            baseName = tempBase;
            suffix = tempSuffix;

            tag = aTag;
        }
    }


    /**
     * Only markers in this list are paired into start/end durations by recordMarker.
     */
    private static final List<String> startupMarkers = new ArrayList<>();
    private static final List<String> moduleSetupMarkers;
    private static final List<String> constantsMarkers;

    private long baseTime = 0;
    private long totalTime = 0;
    private long overheadTime = 0;
    private long lastNanoTime = 0;
    private long totalNanos = 0;
    private boolean appRendered = false;
    private boolean resultReady = false;
    /**
     * Wrapped with Collections.synchronizedList, so each add and the toArray copy in getPerfData
     * lock the list.
     */
    private List<Bundle> perfEvents = Collections.synchronizedList(new ArrayList<Bundle>());
    /**
     * Maps a base name to {first start ms, latest end ms}; the first marker of a base stores the
     * start, and every later one updates the end.
     */
    private HashMap<String, long[]> startTimes = new HashMap<>();
    private HashMap<String, long[]> pendingTimes = new HashMap<>();
    private HashMap<String, long[]> durations = new HashMap<>();
    private Pair<String, long[]> tentativePair = null;
    /**
     * Labels of NATIVE_MODULE_SETUP_START markers already counted, written as marker(tag);
     * resetTentative clears them.
     */
    private ArrayList<String> seenModules = new ArrayList<>();
    private ArrayList<ReactFabricPerfWatcher.FabricPerfMarker> tentativeMarkers = new ArrayList<>();
    private Pair<ReactFabricPerfWatcher.FabricPerfMarker, Long> pendingMarker = null;
    private boolean hasTentative = false;
    private Bundle pendingBundle = null;
    private boolean tracking = false;
    private boolean active = true;
    private boolean paused = false;

    static {
        startupMarkers.add(ReactMarkerConstants.RUN_JS_BUNDLE_START.toString());
        startupMarkers.add(ReactMarkerConstants.RUN_JS_BUNDLE_END.toString());

        moduleSetupMarkers = new ArrayList<>();
        moduleSetupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_SETUP_START.toString());
        moduleSetupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_SETUP_END.toString());

        constantsMarkers = new ArrayList<>();
        constantsMarkers.add(ReactMarkerConstants.GET_CONSTANTS_START.toString());
        constantsMarkers.add(ReactMarkerConstants.GET_CONSTANTS_END.toString());
    }

    /**
     * Runs on CONTENT_APPEARED; clearing seenModules lets the same module-setup label be counted
     * again afterwards.
     */
    private void resetTentative() {
        Logger.logInfo("NativePerfWatcher", "[Marker] clear tentative performance");

        tentativeMarkers.clear();
        seenModules.clear();

        pendingMarker = null;
        hasTentative = false;
    }

    private Bundle createBundle(String aBaseName, long startTime, long duration) {
        Bundle perfItem = new Bundle();
        perfItem.putString("name", aBaseName);
        perfItem.putLong("startTime", startTime);
        perfItem.putLong("duration", duration);
        return perfItem;
    }

    private void recordPhase(String aMarker, long aNanoTime) {
        // RUN_JS_BUNDLE_END is also in startupMarkers, so recordMarker has already appended the
        // RUN_JS_BUNDLE duration; the total is inserted at index 0 so it comes first in
        // getPerfData.
        if (aMarker.equals(ReactMarkerConstants.RUN_JS_BUNDLE_END.toString())) {
            Bundle perfItem = createBundle("SETUP_APP_TOTAL", 0, aNanoTime);
            perfEvents.add(0, perfItem);
        } else if (aMarker.equals(ReactMarkerConstants.CONTENT_APPEARED.toString())) {
            // FIRST_RENDER spans from clock zero to now, like SETUP_APP_TOTAL.
            Bundle firstRender = createBundle("FIRST_RENDER", 0, aNanoTime);
            perfEvents.add(firstRender);
            resetTentative();
        } else if (aMarker.equals(ReactMarkerConstants.REACT_BRIDGELESS_LOADING_END.toString())) {
            // After this, logFabricMarker records nothing, and getPerfData gives what it recorded.
            appRendered = true;
            resultReady = true;
        }
    }

    /**
     * Example: RUN_JS_BUNDLE_START at 120 ms stores {120, 0}; RUN_JS_BUNDLE_END at 450 ms sets
     * {120, 450} and appends RUN_JS_BUNDLE with start 120 and duration 330. Only the base name is
     * compared, so a third marker with that base adds another event measured from the same start
     * of 120.
     */
    private void recordMarker(ReactFabricPerfWatcher.FabricPerfMarker aMarker, long aNanoTime) {
        if (!startTimes.containsKey(aMarker.baseName)) {
            startTimes.put(
                    aMarker.baseName, new long[] {aNanoTime, 0}
            );
        } else {
            long[] times = startTimes.get(aMarker.baseName);
            times[1] = aNanoTime;
            perfEvents.add(createBundle(aMarker.baseName, times[0], aNanoTime - times[0]));
        }
    }

    private ReactFabricPerfWatcher.FabricPerfMarker createMarker(ReactMarkerConstants aMarker, String aTag) {
        String markerName = aMarker.toString();
        return new ReactFabricPerfWatcher.FabricPerfMarker(markerName, aTag);
    }

    /**
     * Returns a fresh array copied from perfEvents; before resultReady is set it is empty even if
     * events have been recorded.
     */
    public Bundle[] getPerfData() {
        if (!resultReady) {
            return new Bundle[0];
        }

        Bundle[] perfData = new Bundle[perfEvents.size()];
        perfData = perfEvents.toArray(perfData);

        return perfData;
    }

    @Override
    public void logFabricMarker(ReactMarkerConstants aMarker, String aTag, int anInstanceKey, long aTimestamp) {
        // Update time:
        long nanos = System.nanoTime() - lastNanoTime;
        // lastNanoTime is 0 on the first call, so the first interval is the raw System.nanoTime
        // value; after that, each interval runs from the end of the previous call, which leaves
        // time spent inside this method out of totalNanos.
        totalNanos += nanos;
        // Example: totalNanos of 2,500,000,000 gives millis 2500, and integer division drops any
        // remainder; the clock comes from System.nanoTime rather than aTimestamp.
        long millis = totalNanos / 1000000;
        String markerStr = aMarker.toString();
        String markerLabel = markerStr + "(" + aTag + ")";
        // Only module-setup starts are checked for repeats; the same module tag seen twice is
        // dropped before anything is recorded.
        if (markerStr.equals(ReactMarkerConstants.NATIVE_MODULE_SETUP_START.toString())) {
            if (seenModules.indexOf(markerLabel) >= 0) {
                Logger.logError(
                        "NativePerfWatcher", "[Marker] Ignore same module marker: " + markerLabel);
                // The clock reference is also reset on this early return, so the skipped call's
                // own time is left out as well.
                lastNanoTime = System.nanoTime();
                return;
            }

            seenModules.add(markerLabel);
        }

        ReactFabricPerfWatcher.FabricPerfMarker perfMarker = createMarker(aMarker, aTag);

        // Once appRendered is set, no marker is recorded, but the clock and the repeat check above
        // still run.
        if (!appRendered) {
            if (startupMarkers.contains(markerStr)) {
                recordMarker(perfMarker, millis);
            }

            recordPhase(perfMarker.marker, millis);
        }

        lastNanoTime = System.nanoTime();
    }
}
