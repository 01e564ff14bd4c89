// Stand-in for React Native's DefaultReactHost: only the members this app calls. The ReactHost it
// returns reads the context of the given ReactNativeHost's instance manager.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactContext

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      object : ReactHost {
        override val currentReactContext: ReactContext?
          get() = reactNativeHost.reactInstanceManager.currentReactContext
      }
}
