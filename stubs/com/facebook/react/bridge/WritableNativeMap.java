// Stand-in for React Native's WritableNativeMap: a map passed between JavaScript and native
// modules, here over a java.util.Map. Nested maps are WritableNativeMaps.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> mMap = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return mMap.containsKey(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) mMap.get(name)).intValue();
  }

  @Override
  public @Nullable String getString(String name) {
    return (String) mMap.get(name);
  }

  @Override
  public @Nullable ReadableMap getMap(String name) {
    return (ReadableMap) mMap.get(name);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    mMap.put(key, value);
  }

  /** Stores a value as given; Arguments.makeNativeMap uses it. */
  void put(String key, @Nullable Object value) {
    mMap.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> hashMap = new HashMap<>();
    for (Map.Entry<String, Object> entry : mMap.entrySet()) {
      Object value = entry.getValue();
      hashMap.put(entry.getKey(), value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
    }
    return hashMap;
  }

  @Override
  public String toString() {
    return new JSONObject(toHashMap()).toString();
  }
}
