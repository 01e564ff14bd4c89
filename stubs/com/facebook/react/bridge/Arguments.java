// Stand-in for React Native's Arguments: only the members this app calls, and makeNativeMap, which
// the stand-in bridge uses to hand a caller's plain Java map to a module.
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  /** Copies a plain Java map; nested maps are copied too. */
  public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
    WritableNativeMap nativeMap = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      Object value = entry.getValue();
      nativeMap.put(entry.getKey(), value instanceof Map ? makeNativeMap((Map<String, Object>) value) : value);
    }
    return nativeMap;
  }
}
