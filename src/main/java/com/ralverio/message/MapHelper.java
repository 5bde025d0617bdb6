/*
 * Builds a single-entry map from one key and value via MapFactory.ofEntries.
 */
package com.ralverio.message;

import java.util.AbstractMap;
import java.util.Map;

public final class MapHelper {
  public static Map singleEntry(Object k, Object v) {
    return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(k, v)});
  }
}
