// Stand-in for react-native-svg's SvgViewModule: only the members this app calls.
package com.horcrux.svg;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.module.annotations.ReactModule;

/**
 * Only a name here; react-native-svg's module also offers toDataURL.
 */
@ReactModule(name = "RNSVGSvgViewModule")
public class SvgViewModule extends ReactContextBaseJavaModule {
  public SvgViewModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNSVGSvgViewModule";
  }
}
