// Stand-in for React Native's BaseJavaModule: only the members this app calls.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
}
