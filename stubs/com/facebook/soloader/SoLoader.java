// Stand-in for SoLoader (React Native's native-library loader): only the members this app calls.
// On the JVM the bridge is not native code, so there is no library to load and init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
