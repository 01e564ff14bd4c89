/*
 * Registers its lifecycle listener in init, so checks start once the module is constructed. Each
 * resume reads NotificationsManager.store, queries PingOneModule with the React context, and then
 * either returns early or turns the stored bundle into a string map for the JS event emitter.
 * Pause and destroy do nothing.
 */
package com.minelix

import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Exposed to JavaScript as "AppStateAndroid". On each host resume it forwards the stored
 * notification bundle as a "remoteNotificationReceived" event, unless there is no bundle or
 * getNotificationsWithinAge returns entries.
 */
class AppStateAndroidPlugin(private var reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val lifecycleListener: LifecycleEventListener = object : LifecycleEventListener {
        override fun onHostResume() {
            Log.d("pushNotifications", "AppStateAndroidPlugin onHostResume")
            val store = NotificationsManager.store
            if (store.getNotificationBundle() == null) {
                return
            }

            // The bundle check runs first, so this lookup happens only when a stored notification
            // bundle exists.
            val recentNotifications = PingOneModule.getNotificationsWithinAge(135000, reactContext)

            if (recentNotifications.size > 0) {
                // The list is not empty, so the notification is not forwarded now
                return
            }

            var map: ReadableMap? = null
            // The bundle is read from the store again instead of reusing the earlier read. If it
            // is null by now, map stays null and the event is emitted with a null payload.
            val bundle = store.getNotificationBundle()
            if(bundle != null) {
                map =
                    convertBundleToMap(bundle)
            }
            Log.d("pushNotifications", "AppStateAndroidPlugin activity notification $map")
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("remoteNotificationReceived", map)
        }

        override fun onHostPause() {

        }

        override fun onHostDestroy() {

        }
    }

    /**
     * Every value is stored through toString(), so a parcelable becomes its string form and a null
     * value becomes the text "null". For example, a bundle holding title=null yields title="null".
     */
    private fun convertBundleToMap(bundle: Bundle): ReadableMap {
        val map = WritableNativeMap()
        for (key in bundle.keySet()) {
            map.putString(key, bundle[key].toString())
        }
        return map
    }

    override fun getName(): String {
        return "AppStateAndroid"
    }

    init {
        reactContext.addLifecycleEventListener(lifecycleListener)
    }
}
