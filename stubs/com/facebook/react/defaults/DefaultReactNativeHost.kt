// Stand-in for React Native's DefaultReactNativeHost: only the members this app calls. The two
// flags are read by nobody here: the stand-in has one (bridge) architecture and no JS engine.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
    ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean
    get() = false

  protected open val isHermesEnabled: Boolean
    get() = true
}
