/*
 * Listens to React Native startup markers and turns them into performance entries, each a Bundle
 * holding a name, a start time and a duration in milliseconds, collected in mPerformances.
 * logMarker keeps its own clock that counts only the time between calls, then hands each marker to
 * handleSummaryMarker (for the six listed summary markers) and to handleOverallPerformanceMarker
 * (for fixed milestones). Start and end markers are paired through holder maps keyed by marker
 * name. Once CONTENT_APPEARED arrives, recording stops for good and the tentative marker state is
 * cleared.
 */
package com.draratro.sie.tesseract;

import static com.facebook.react.bridge.ReactMarkerConstants.CONTENT_APPEARED;
import static com.facebook.react.bridge.ReactMarkerConstants.CREATE_CATALYST_INSTANCE_END;
import static com.facebook.react.bridge.ReactMarkerConstants.CREATE_REACT_CONTEXT_START;
import static com.facebook.react.bridge.ReactMarkerConstants.NATIVE_MODULE_SETUP_START;
import static com.facebook.react.bridge.ReactMarkerConstants.RUN_JS_BUNDLE_END;
import static com.facebook.react.bridge.ReactMarkerConstants.RUN_JS_BUNDLE_START;

import android.os.Bundle;
import android.util.Pair;

import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.draratro.sie.react.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public enum NativePerformanceWatcher implements ReactMarker.MarkerListener {
    INSTANCE;
    private static final String TAG = "NativePerfWatcher";

    public static abstract class ReactNativeMarkerBaseEventListener {
    }

    // see ReactMarkerConstants
    private static final List<String> sSummaryMarkers = new ArrayList<>();
    private static final List<String> sModuleSetupMarkers = new ArrayList<>();
    private static final List<String> sModuleSetupSubMarkers = new ArrayList<>();
    static {
        sSummaryMarkers.add(ReactMarkerConstants.PROCESS_PACKAGES_START.toString());
        sSummaryMarkers.add(ReactMarkerConstants.PROCESS_PACKAGES_END.toString());
        sSummaryMarkers.add(ReactMarkerConstants.NATIVE_MODULE_INITIALIZE_START.toString());
        sSummaryMarkers.add(ReactMarkerConstants.NATIVE_MODULE_INITIALIZE_END.toString());
        sSummaryMarkers.add(ReactMarkerConstants.RUN_JS_BUNDLE_START.toString());
        sSummaryMarkers.add(ReactMarkerConstants.RUN_JS_BUNDLE_END.toString());

        sModuleSetupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_SETUP_START.toString());
        sModuleSetupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_SETUP_END.toString());

        sModuleSetupSubMarkers.add(ReactMarkerConstants.GET_CONSTANTS_START.toString());
        sModuleSetupSubMarkers.add(ReactMarkerConstants.GET_CONSTANTS_END.toString());
    }

    private ReactNativeMarkerBaseEventListener mMarkerBaseEventListener;
    private long mAppCreateStartTime = 0L;
    private long mAppCreateEndTime = 0L;
    private long mReferenceAppStartTime = 0L;
    private long mLastStopWatchTime = 0L;
    private long mAccumulated = 0L;
    private boolean mStopPerformanceCheck = false;
    /**
     * Wrapped in a synchronized list, so single add calls on it are synchronized; the holder maps
     * and other fields are not.
     */
    private List<Bundle> mPerformances = Collections.synchronizedList(new ArrayList<Bundle>());

    /**
     * Maps a marker name without its suffix to {startMs, endMs}; endMs stays 0 until the matching
     * second marker arrives.
     */
    private HashMap<String, long[]> mSummaryHolder = new HashMap<>();
    private HashMap<String, long[]> mModuleSetupHolder = new HashMap<>();
    private HashMap<String, long[]> mModuleSetupSubHolder = new HashMap<>();
    private Pair<String, long[]> mLastModuleSetupItem = null;
    
    private ArrayList<String> mModuleMarkerHistory = new ArrayList<>();
    private ArrayList<MarkerAttribute> mRunningMarkers = new ArrayList<>();
    private Pair<MarkerAttribute, Long> mUndeterminedPerformance = null;
    private boolean mIgnoreUnhandlableModuleSetupMarker = false;
    private Bundle mLastModuleSetupSubBundle = null;
    private boolean mLastModuleSetupMarkerIsStart = false;

    private boolean mIgnoreInitialReloadEvent = true;
    private boolean mPendingJsReloadCallback = false;

    private class MarkerAttribute {
        public final String mPlainMarker;
        public final String mMarkerName;
        public final String mSuffix;
        public final String mTag;

        public MarkerAttribute(String plainMarker, String tag) {
            mPlainMarker = plainMarker;
            String markerName;
            String suffix;

            // Splits at the last underscore, so NATIVE_MODULE_SETUP_START gives name
            // NATIVE_MODULE_SETUP and suffix START; a string with no underscore keeps the whole
            // string as the name and a null suffix.
            int suffixIndex = plainMarker.lastIndexOf('_');
            if (suffixIndex >= 0) {
                markerName = plainMarker.substring(0, suffixIndex);
                suffix = plainMarker.substring(suffixIndex + 1);
            } else {
                markerName = plainMarker;
                suffix = null;
            }

            mMarkerName = markerName;
            mSuffix = suffix;
            mTag = tag;
        }
    }

    private MarkerAttribute parseMarker(ReactMarkerConstants marker, String tag) {
        String plainMarker = marker.toString();
        return new MarkerAttribute(plainMarker, tag);
    }

    private Bundle createPerformanceBundle(String markerName, long startTime, long duration) {
        Bundle performance = new Bundle();
        performance.putString("name", markerName);
        performance.putLong("startTime", startTime);
        performance.putLong("duration", duration);
        return performance;
    }

    @Override
    public void logMarker(ReactMarkerConstants name, String tag, int instanceKey) {
        // Adds only the time since the previous call ended, so time spent inside this method is
        // left out of the running total. mLastStopWatchTime starts at 0, so the first call adds
        // nothing.
        long current = System.nanoTime();
        // The stopwatch is restarted at each exit from this method, so the time spent handling
        // markers never reaches mAccumulated.
        long diff = mLastStopWatchTime == 0L ? 0L : current - mLastStopWatchTime;
        mAccumulated += diff;
        // Converts nanoseconds to whole milliseconds, truncating: 2,500,000 ns becomes 2.
        final long timestamp = mAccumulated / 1000000;
        String markerName = name.toString();
        String markerWithTag = markerName + "(" + tag + ")";

        if (markerName.equals(NATIVE_MODULE_SETUP_START.toString())) {
            // A second NATIVE_MODULE_SETUP_START with the same tag is dropped, but the stopwatch
            // is still reset so the skipped call's own time is not counted.
            if (mModuleMarkerHistory.indexOf(markerWithTag) >= 0) {
                LogUtils.w(TAG, "[Marker] Ignore same module marker: " + markerWithTag);
                mLastStopWatchTime = System.nanoTime();
                return;
            }
            mModuleMarkerHistory.add(markerWithTag);
        }
        MarkerAttribute markerAttr = parseMarker(name, tag);

        // Both handlers can run for one marker: RUN_JS_BUNDLE_START and RUN_JS_BUNDLE_END are
        // summary markers and overall milestones at once.
        if (!mStopPerformanceCheck) {
            if (sSummaryMarkers.contains(markerName)) {
                handleSummaryMarker(markerAttr, timestamp);
            }
            handleOverallPerformanceMarker(markerAttr.mPlainMarker, timestamp);
        }

        mLastStopWatchTime = System.nanoTime();
    }

    private void handleSummaryMarker(MarkerAttribute markerAttr, long timestamp) {
        // The first marker seen for a name records its start; every later one with that name
        // overwrites the end and adds an entry. For example, RUN_JS_BUNDLE_START at 120 ms then
        // RUN_JS_BUNDLE_END at 180 ms gives RUN_JS_BUNDLE starting at 120 with duration 60.
        if (!mSummaryHolder.containsKey(markerAttr.mMarkerName)) {
            long[] timestamps = {timestamp, 0};
            mSummaryHolder.put(markerAttr.mMarkerName, timestamps);
        } else {
            long[] timestamps = mSummaryHolder.get(markerAttr.mMarkerName);
            timestamps[1] = timestamp;

            long duration = timestamps[1] - timestamps[0];
            Bundle performance = createPerformanceBundle(
                    markerAttr.mMarkerName, timestamps[0], duration);
            mPerformances.add(performance);
        }
    }

    private void handleOverallPerformanceMarker(String markerName, long timestamp) {
        if (markerName.equals(CREATE_REACT_CONTEXT_START.toString())) {
            // Milestones measured from 0 store the clock value itself as the duration.
            Bundle performance = createPerformanceBundle("BEFORE_PROCESS_REACT_CONTEXT",
                    0, timestamp);
            mPerformances.add(performance);
        } else if (markerName.equals(CREATE_CATALYST_INSTANCE_END.toString())) {
            // Opens the LOAD_SCRIPT_FROM_SOURCE span; RUN_JS_BUNDLE_START below reads this entry
            // back to close it.
            long[] timestamps = {timestamp, 0};
            mSummaryHolder.put("LOAD_SCRIPT_FROM_SOURCE", timestamps);
        } else if (markerName.equals(RUN_JS_BUNDLE_START.toString())) {
            long[] timestamps = mSummaryHolder.get("LOAD_SCRIPT_FROM_SOURCE");
            timestamps[1] = timestamp;
            long duration = timestamps[1] - timestamps[0];
            Bundle performance = createPerformanceBundle("LOAD_SCRIPT_FROM_SOURCE",
                    timestamps[0], duration);
            mPerformances.add(performance);
        } else if (markerName.equals(RUN_JS_BUNDLE_END.toString())) {
            Bundle performance = createPerformanceBundle("SETUP_APP_TOTAL",
                    0, timestamp);

            // Inserted at index 0, so SETUP_APP_TOTAL comes first in the list, ahead of entries
            // that were added earlier.
            mPerformances.add(0, performance);
        } else if (markerName.equals(CONTENT_APPEARED.toString())) {
            Bundle performance = createPerformanceBundle("FIRST_RENDER",
                    0, timestamp);
            mPerformances.add(performance);
            // After the first render every later marker skips both handlers, though logMarker
            // still keeps the clock running.
            mStopPerformanceCheck = true;
            clearTentativePerformanceMarkerStatus();
        }
    }

    public void setAppCreateStartTime(long appCreateStartTime) {
        mAppCreateStartTime = appCreateStartTime;
    }
    public void setReferenceAppStartTime(final long appStartTime) {
        // Moves the given start time back by the length of app creation: with appStartTime 1000,
        // creation end 300 and creation start 100, the reference becomes 800.
        mReferenceAppStartTime = appStartTime - (mAppCreateEndTime - mAppCreateStartTime);
    }

    private void clearTentativePerformanceMarkerStatus() {
        LogUtils.d(TAG, "[Marker] clear tentative performance");
        mRunningMarkers.clear();
        mModuleMarkerHistory.clear();
        mUndeterminedPerformance = null;
        mIgnoreUnhandlableModuleSetupMarker = false;
    }
}
