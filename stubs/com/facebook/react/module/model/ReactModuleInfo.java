// Stand-in for React Native's ReactModuleInfo: only the members this app calls (the stand-in
// bridge reads the name only).
package com.facebook.react.module.model;

public class ReactModuleInfo {
  private final String mName;

  public ReactModuleInfo(String name, String className, boolean canOverrideExistingModule,
      boolean needsEagerInit, boolean hasConstants, boolean isCxxModule, boolean isTurboModule) {
    mName = name;
  }

  public String name() {
    return mName;
  }
}
