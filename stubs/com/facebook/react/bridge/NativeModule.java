// Stand-in for React Native's NativeModule: only the members this app calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
