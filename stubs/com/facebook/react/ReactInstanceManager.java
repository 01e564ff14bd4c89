// Stand-in for React Native's ReactInstanceManager: only the members this app calls, plus the
// bridge's part. Creating it builds the ReactApplicationContext from the application at once and
// registers the native modules that the packages' createNativeModules return; host lifecycle
// events go to the context's listeners.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(mReactContext));
    }
    mReactContext.registerNativeModules(modules);
  }

  public @Nullable ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  /** Where JavaScript's AppRegistry would run a ReactActivity's main component; none runs here. */
  public void startReactApplication(String appKey) {
  }

  public void onHostResume(Activity activity) {
    mReactContext.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    mReactContext.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    mReactContext.onHostDestroy();
  }
}
