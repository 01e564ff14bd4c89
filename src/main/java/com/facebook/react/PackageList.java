package com.facebook.react;

import com.horcrux.svg.SvgPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The React Native packages linked into the app (what autolinking generates).
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new SvgPackage()));
  }
}
