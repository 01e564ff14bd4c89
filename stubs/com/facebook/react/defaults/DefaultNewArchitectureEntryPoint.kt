// Stand-in for React Native's DefaultNewArchitectureEntryPoint: only the members this app calls.
// The stand-in runs no new architecture, so Fabric is off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = false
}
