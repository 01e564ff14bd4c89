// Stand-in for react-native-svg's SvgViewManager: only the members this app calls.
package com.horcrux.svg;

import com.facebook.react.uimanager.ViewManager;

public class SvgViewManager extends ViewManager {
  @Override
  public String getName() {
    return "RNSVGSvgViewAndroid";
  }
}
