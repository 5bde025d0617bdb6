/*
 * A thin wrapper over Map.ofEntries, so null keys or values and duplicate keys throw instead of
 * being kept.
 */
package com.ralverio.message;

import java.util.Map;

public final class MapFactory {
  private MapFactory() {
  }

  /** An unmodifiable map of the given entries. */
  public static Map ofEntries(Map.Entry[] entries) {
    return Map.ofEntries(entries);
  }
}
