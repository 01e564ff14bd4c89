// Stand-in for React Native's BaseJavaModule: only the members this app calls.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
  /** Called when the module's React context is torn down. */
  public void invalidate() {
  }
}
