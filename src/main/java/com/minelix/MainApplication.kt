/*
 * Sets up the application process. It builds a React Native host from the autolinked packages plus
 * NativeModulesPackage, with Hermes on and developer support and the new architecture off.
 * onCreate configures the PingOne SDK for the Europe region, sets its Play Integrity project
 * number, loads native libraries, initializes the React instance and installs the HTTP client
 * factory. A foreground flag is also kept here, which MainActivity sets.
 */
package com.minelix

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.soloader.SoLoader
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneGeo
import com.teltatec.pingidsdkv2.PingOneSDKError
import reactsetup.ReactInstanceInitializer
import shared.HttpClientFactory
import shared.NativeModulesPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Starts false. MainActivity sets it to true in onCreate and back to false in onDestroy.
   */
  private var appForeground = false
  /**
   * The context is read once on first access and then cached by lazy. If it is null at that
   * moment, the cached value stays null.
   */
  private val currentReactContext: ReactContext? by lazy {
    reactNativeHost.reactInstanceManager.currentReactContext
  }
  fun isAppForeground(): Boolean {
    return appForeground
  }

  fun setAppForeground(isForeground: Boolean) {
    appForeground = isForeground
  }

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages
              .apply {
                // Packages that cannot be autolinked are added manually here
                add(NativeModulesPackage())
              }


        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Each access of this getter calls getDefaultReactHost with the same reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // The SDK reports its configuration result through this callback, and onPingOneInit only logs
    // it.
    PingOne.configure(
      this@MainApplication,
      PingOneGeo.EUROPE
    ) { e: PingOneSDKError? ->
      onPingOneInit(
        e
      )
    }
    PingOne.setGooglePlayIntegrityProjectNumber(
      this@MainApplication,
      "YOUR_PLAY_INTEGRITY_PROJECT_NUMBER"
    )
    // SoLoader is initialized before the React instance manager is used, because React Native
    // loads its native libraries through it.
    SoLoader.init(this, false)
    ReactInstanceInitializer.initialize(this, reactNativeHost.reactInstanceManager)

    // This replaces the OkHttp client used by React networking. It comes last because HttpClientFactory
    // takes the instance manager created above.
    OkHttpClientProvider.setOkHttpClientFactory(HttpClientFactory(reactNativeHost.reactInstanceManager))
  }

  companion object {
    /**
     * A non-null error logs its message at error level, and a null error logs success. Nothing is
     * retried.
     */
    private fun onPingOneInit(e: PingOneSDKError?) {
      if (e != null) {
        Log.e(
          MainApplication::class.java.simpleName,
          "Error: " + e.message
        )
      } else {
        Log.d(
          MainApplication::class.java.simpleName,
          "PingOne SDK initialized successfully"
        )
      }
    }
  }
}
