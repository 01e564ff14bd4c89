// Stand-in for React Native's LifecycleEventListener: only the members this app calls.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
