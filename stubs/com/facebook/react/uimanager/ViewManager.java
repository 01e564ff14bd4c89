// Stand-in for React Native's ViewManager: only the members this app calls. There is no UI on the
// stand-in bridge, so a view manager is a named module.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.BaseJavaModule;

public abstract class ViewManager extends BaseJavaModule {
}
