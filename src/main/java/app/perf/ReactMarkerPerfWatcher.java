/*
 * Builds a list of startup timing Bundles for the React Native bridge from marker callbacks, kept
 * in the single enum instance. Until CONTENT_APPEARED, logMarker advances a millisecond clock and
 * sends each marker to two places: recordMarker, for start/end pairs of process-packages,
 * module-initialize and JS-bundle markers, and recordPhase, for fixed phases such as script
 * loading and first render. getPerfData returns nothing until that CONTENT_APPEARED marker
 * arrives. setBaseTime and updateOverhead keep a separate overhead figure in the same watcher.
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

public enum ReactMarkerPerfWatcher implements ReactMarker.MarkerListener {
  INSTANCE;

  /**
   * Splits at the last underscore: PROCESS_PACKAGES_END has base PROCESS_PACKAGES and suffix END,
   * so its START and END markers share one startTimes entry.
   */
  private class PerfMarker {
    public final String marker;
    public final String baseName;
    public final String suffix;
    public final String tag;

    public PerfMarker(String aMarker, String aTag) {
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
   * Three start/end pairs, each matched by base name in recordMarker.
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
  private List<Bundle> perfEvents = Collections.synchronizedList(new ArrayList<Bundle>());
  private HashMap<String, long[]> startTimes = new HashMap<>();
  private HashMap<String, long[]> pendingTimes = new HashMap<>();
  private HashMap<String, long[]> durations = new HashMap<>();
  private Pair<String, long[]> tentativePair = null;
  /**
   * Holds marker(tag) labels of module-setup starts already seen; resetTentative empties it on
   * CONTENT_APPEARED.
   */
  private ArrayList<String> seenModules = new ArrayList<>();
  private ArrayList<PerfMarker> tentativeMarkers = new ArrayList<>();
  private Pair<PerfMarker, Long> pendingMarker = null;
  private boolean hasTentative = false;
  private Bundle pendingBundle = null;
  private boolean tracking = false;
  private boolean active = true;
  private boolean paused = false;

  static {
    startupMarkers.add(ReactMarkerConstants.PROCESS_PACKAGES_START.toString());
    startupMarkers.add(ReactMarkerConstants.PROCESS_PACKAGES_END.toString());
    startupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_INITIALIZE_START.toString());
    startupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_INITIALIZE_END.toString());
    startupMarkers.add(ReactMarkerConstants.RUN_JS_BUNDLE_START.toString());
    startupMarkers.add(ReactMarkerConstants.RUN_JS_BUNDLE_END.toString());

    moduleSetupMarkers = new ArrayList<>();
    moduleSetupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_SETUP_START.toString());
    moduleSetupMarkers.add(ReactMarkerConstants.NATIVE_MODULE_SETUP_END.toString());

    constantsMarkers = new ArrayList<>();
    constantsMarkers.add(ReactMarkerConstants.GET_CONSTANTS_START.toString());
    constantsMarkers.add(ReactMarkerConstants.GET_CONSTANTS_END.toString());
  }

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
    // Starts at clock zero, so its duration is simply the time at which the React context began.
    if (aMarker.equals(ReactMarkerConstants.CREATE_REACT_CONTEXT_START.toString())) {
      perfEvents.add(createBundle("BEFORE_PROCESS_REACT_CONTEXT", 0, aNanoTime));
    } else if (aMarker.equals(ReactMarkerConstants.CREATE_CATALYST_INSTANCE_END.toString())) {
      // Opens LOAD_SCRIPT_FROM_SOURCE; the RUN_JS_BUNDLE_START branch below reads this entry, so
      // that marker must come after CREATE_CATALYST_INSTANCE_END or there is no array to update.
      startTimes.put(
              "LOAD_SCRIPT_FROM_SOURCE", new long[] {aNanoTime, 0}
      );
    } else if (aMarker.equals(ReactMarkerConstants.RUN_JS_BUNDLE_START.toString())) {
      // Example: catalyst end at 300 ms and bundle start at 340 ms give LOAD_SCRIPT_FROM_SOURCE
      // with start 300 and duration 40.
      long[] times = startTimes.get("LOAD_SCRIPT_FROM_SOURCE");
      times[1] = aNanoTime;
      perfEvents.add(createBundle("LOAD_SCRIPT_FROM_SOURCE", times[0], aNanoTime - times[0]));
    } else if (aMarker.equals(ReactMarkerConstants.RUN_JS_BUNDLE_END.toString())) {
      // Placed first so the overall setup total leads the returned array.
      Bundle perfItem = createBundle("SETUP_APP_TOTAL", 0, aNanoTime);
      perfEvents.add(0, perfItem);
    } else if (aMarker.equals(ReactMarkerConstants.CONTENT_APPEARED.toString())) {
      Bundle firstRender = createBundle("FIRST_RENDER", 0, aNanoTime);
      perfEvents.add(firstRender);
      // From here on, logMarker records nothing, and getPerfData gives what it recorded.
      appRendered = true;
      resultReady = true;
      // Resetting here also lets later module-setup markers with the same tags be accepted again.
      resetTentative();
    }
  }

  /**
   * Every marker after the first with the same base appends an event measured from that first
   * start, whether it is a start or an end: NATIVE_MODULE_INITIALIZE START 200, END 210, START
   * 220, END 260 give durations 10, 20 and 60, all starting at 200.
   */
  private void recordMarker(PerfMarker aMarker, long aNanoTime) {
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

  private PerfMarker createMarker(ReactMarkerConstants aMarker, String aTag) {
    String markerName = aMarker.toString();
    return new PerfMarker(markerName, aTag);
  }

  public Bundle[] getPerfData() {
    if (!resultReady) {
      return new Bundle[0];
    }

    Bundle[] perfData = new Bundle[perfEvents.size()];
    perfData = perfEvents.toArray(perfData);

    return perfData;
  }

  /**
   * Stores the reference time that updateOverhead subtracts from totalTime.
   */
  public void setBaseTime(long aBaseTime) {
    baseTime = aBaseTime;
  }

  @Override
  public void logMarker(ReactMarkerConstants aMarker, String aTag, int anInstanceKey) {
    // Update time:
    long nanos = System.nanoTime() - lastNanoTime;
    // lastNanoTime is set at the end of each call, so totalNanos counts only the gaps between
    // calls; the first call adds the raw nanoTime because lastNanoTime starts at 0.
    totalNanos += nanos;
    long millis = totalNanos / 1000000;
    String markerStr = aMarker.toString();
    String markerLabel = markerStr + "(" + aTag + ")";
    // Repeated module-setup starts for the same tag are logged and skipped, keeping one entry per
    // module until CONTENT_APPEARED resets the list.
    if (markerStr.equals(ReactMarkerConstants.NATIVE_MODULE_SETUP_START.toString())) {
      if (seenModules.indexOf(markerLabel) >= 0) {
        Logger.logError(
            "NativePerfWatcher", "[Marker] Ignore same module marker: " + markerLabel);
        lastNanoTime = System.nanoTime();
        return;
      }

      seenModules.add(markerLabel);
    }

    PerfMarker perfMarker = createMarker(aMarker, aTag);

    // After CONTENT_APPEARED, markers still advance the clock but add no events.
    if (!appRendered) {
        if (startupMarkers.contains(markerStr)) {
          recordMarker(perfMarker, millis);
        }

        recordPhase(perfMarker.marker, millis);
    }

    lastNanoTime = System.nanoTime();
  }

  /**
   * Example: baseTime 100, totalTime 500 and aTime 450 give overheadTime 450 - 400 = 50.
   */
  public void updateOverhead(long aTime) {
    overheadTime = aTime - (totalTime - baseTime);
  }
}
