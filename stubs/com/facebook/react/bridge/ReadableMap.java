// Stand-in for React Native's ReadableMap: only the members this app calls. toString() is the
// map's JSON form.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  int getInt(String name);

  @Nullable String getString(String name);

  @Nullable ReadableMap getMap(String name);

  /** The map as plain Java maps, nested maps included. */
  HashMap<String, Object> toHashMap();
}
