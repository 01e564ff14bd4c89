// Stand-in for React Native's ReactContext: only the members this app calls, plus the bridge's
// part, which a caller playing JavaScript uses:
//  - getNativeModule(name): the registered native module of that getName();
//  - invoke(module, method, args...): calls the module's @ReactMethod of that name with the args
//    (a java.util.Map arg becomes a ReadableMap); when the method's last parameter is a Promise, a
//    new PromiseImpl is passed and returned, otherwise null is returned. The call runs on the
//    caller's thread;
//  - getEmittedEvents(): each getJSModule(RCTDeviceEventEmitter.class).emit(name, data), in order,
//    as (name, data).
// onHostResume/onHostPause/onHostDestroy (driven by ReactInstanceManager) run the lifecycle
// listeners; the resumed activity is the current activity until the host is destroyed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
  private final List<Map.Entry<String, Object>> mEmittedEvents = new CopyOnWriteArrayList<>();
  private volatile @Nullable Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
  }

  public @Nullable Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(@Nullable Activity activity) {
    mCurrentActivity = activity;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostDestroy();
    }
    mCurrentActivity = null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          mEmittedEvents.add(new AbstractMap.SimpleImmutableEntry<>((String) args[0], args[1]));
          return null;
        }));
  }

  public List<Map.Entry<String, Object>> getEmittedEvents() {
    return mEmittedEvents;
  }

  public void registerNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      mNativeModules.put(module.getName(), module);
    }
  }

  public @Nullable NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public @Nullable PromiseImpl invoke(String moduleName, String methodName, Object... args) {
    NativeModule module = mNativeModules.get(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module " + moduleName);
    }
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
      Object[] callArgs = Arrays.copyOf(args, args.length + (takesPromise ? 1 : 0));
      for (int i = 0; i < args.length; i++) {
        if (args[i] instanceof Map) {
          callArgs[i] = Arguments.makeNativeMap((Map<String, Object>) args[i]);
        }
      }
      PromiseImpl promise = takesPromise ? new PromiseImpl() : null;
      if (takesPromise) {
        callArgs[args.length] = promise;
      }
      try {
        method.invoke(module, callArgs);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
      return promise;
    }
    throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
  }
}
