// Stand-in for React Native's ReactHost: only the members this app calls.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?
}
