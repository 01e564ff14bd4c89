// Stand-in for React Native's DeviceEventManagerModule: only the members this app calls. The
// emitter is handed out by ReactContext.getJSModule, which records each emitted event.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;
import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, @Nullable Object data);
  }
}
