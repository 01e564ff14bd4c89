package com.minelix

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import startup.StartupScreen

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "authenticator"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * with the [DefaultNewArchitectureEntryPoint.fabricEnabled] flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    StartupScreen.show(this)
    // Passing null discards any saved instance state, so the activity starts fresh even after the
    // process is recreated.
    super.onCreate(null)
    // FLAG_SECURE blocks screenshots and hides the window content in the recents preview.
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

    // The tap intent from createOnTapPendingIntent sets this extra. The companion's stored bundle
    // is used as the initial bundle; in a new process it is empty, and the intent's own extras are
    // used instead.
    if(intent != null && intent.getBooleanExtra("fromNotification",false)) {
      Log.d("pushNotifications","The app is opened by tapping on the notification")
      NotificationsManager.setInitialBundle(NotificationsManager.getNotificationBundle() ?: intent.extras)
    }
    (application as MainApplication).setAppForeground(true)
  }
  
  override fun onDestroy() {
    (application as MainApplication).setAppForeground(false)
    super.onDestroy()
  }

}
