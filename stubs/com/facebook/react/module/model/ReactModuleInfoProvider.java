// Stand-in for React Native's ReactModuleInfoProvider: only the members this app calls.
package com.facebook.react.module.model;

import java.util.Map;

public interface ReactModuleInfoProvider {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
