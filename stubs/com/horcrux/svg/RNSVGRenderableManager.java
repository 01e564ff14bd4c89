// Stand-in for react-native-svg's RNSVGRenderableManager module: only the members this app calls.
package com.horcrux.svg;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = "RNSVGRenderableModule")
public class RNSVGRenderableManager extends ReactContextBaseJavaModule {
  public RNSVGRenderableManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNSVGRenderableModule";
  }
}
