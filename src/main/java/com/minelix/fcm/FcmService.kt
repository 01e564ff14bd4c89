/*
 * Receives Firebase pushes and hands each one to the PingOne SDK. Only messages the SDK
 * recognises, and whose "PingOne" field is a dotted token, get past that step. For those, it
 * builds a MainActivity intent carrying the notification object, the alert title and body, and a
 * timeout read from the token. It then saves the raw payload and the object in
 * NotificationsManager.store. Next it either opens the activity when the app is in the foreground
 * or posts a notification otherwise. Token refreshes are sent to PingOne as FCM device tokens.
 */
package com.minelix.fcm

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.minelix.MainActivity
import com.minelix.NotificationsManager
import com.minelix.PingOneModule
import com.dieam.reactnativepushnotification.modules.RNPushNotificationListenerService
import com.google.firebase.messaging.RemoteMessage
import com.teltatec.pingidsdkv2.NotificationObject
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.types.NotificationProvider

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class FcmService() : RNPushNotificationListenerService() {

    /**
     * super is not called, so the base listener does not handle messages from this override; all
     * further work happens inside the SDK callback.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(FcmService::class.java.name, "onMessageReceived:${remoteMessage.data}")

        // Pass the entire remoteMessage to processRemoteNotification
        PingOne.processRemoteNotification(this, remoteMessage)
        { pingOneNotificationObject, error ->
            if(pingOneNotificationObject == null) {
                Log.d("pushNotifications","onMessageReceived received message is not from PingOne")
                return@processRemoteNotification
            }

            val remoteData = remoteMessage.data

            // Each PingOne message is expected to carry a "PingOne" entry, since the cast does not
            // accept a missing value.
            val pingOneValue = remoteData["PingOne"] as String
            // The timeout below is read from a dotted token only; a dry push is plain base64.
            if (!pingOneValue.contains(".")) return@processRemoteNotification

            Log.d("pushNotifications","onMessageReceived remoteData: $remoteData")

            val intent = buildLaunchIntent(remoteMessage, pingOneNotificationObject)

            try {
                // A token without timeout.duration raises JSONException, which is rethrown
                // unchecked out of the callback.
                val duration = getTimeoutDuration(pingOneValue)
                intent.putExtra("duration", duration)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }

            // Only continue when the PingOne value is a dotted token
            if (pingOneValue.contains(".")) {
                val notificationBundle = Bundle()
                // Every data entry is copied as a string, so the store keeps the whole payload,
                // not just the PingOne field.
                for ((key, value) in remoteData) {
                    notificationBundle.putString(key, value)
                }
                NotificationsManager.store.setNotificationBundle(notificationBundle)
                NotificationsManager.store.setNotificationObject(pingOneNotificationObject)

                // Handle app state foreground/background
                if (ProcessLifecycleOwner.get()
                        .lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                ) {
                    Log.d("pushNotifications","handleForegroundPushNotificationd")
                    handleForegroundNotification(pingOneNotificationObject, intent)
                } else {
                    Log.d("pushNotifications","handlebackgroundPushNotificationd")
                    handleBackgroundNotification(pingOneNotificationObject, intent, remoteMessage)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("pushNotifications","PingOne for Customer token: $token")

        PingOne.setDeviceToken(this, token, NotificationProvider.FCM) { errors ->
            logTokenUpdateResult(errors)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity start from this Service context. SINGLE_TOP makes
     * an existing top MainActivity receive the intent instead of a new instance being created.
     */
    private fun buildLaunchIntent(remoteMessage: RemoteMessage, notificationObject: NotificationObject): Intent {
        return Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            putExtra("PingOneNotification", notificationObject)

            // Copy alert title and body from the aps payload
            addAlertExtras(remoteMessage, this)
        }
    }

    private fun getTimeoutDuration(token: String): String {
        // parseToken's result is used as a JSON object shaped like {"timeout":{"duration":...}}.
        // For example, a duration of "120" is returned as the string "120".
        val tokenJsonObject = PingOneModule.parseToken(token, null) as JSONObject
        val timeoutJsonObject: JSONObject = tokenJsonObject.getJSONObject("timeout")
        return timeoutJsonObject.getString("duration")
    }

    private fun handleForegroundNotification(pingOneNotificationObject: NotificationObject, intent: Intent) {
        // In the foreground, test notifications are only logged, while real ones open the activity
        // directly.
        if (pingOneNotificationObject.isTest()) {
            Log.d("pushNotifications","handleForegroundPushNotification/received-test-notification")
        } else {
            startActivity(intent)
        }
    }

    private fun handleBackgroundNotification(pingOneNotificationObject: NotificationObject, intent: Intent, remoteMessage: RemoteMessage) {
        Log.d("pushNotifications","handleBackgroundClosedPushNotification pingOneNotificationObject $pingOneNotificationObject")
        val notificationsManager = NotificationsManager(this)
        Log.d("pushNotifications","handleBackgroundClosedPushNotification after new NotificationsManager")

        // A test notification is passed to buildAndSendPlainNotification with false and then, like
        // every other case, with true. Non-test ones first get the payload's "category" as an
        // extra, which is null if it is absent.
        if (pingOneNotificationObject.isTest()) {
            notificationsManager.buildAndSendPlainNotification(intent, false)
            Log.d("pushNotifications","handleBackgroundClosedPushNotification pingOneNotificationObject.isTest() ${pingOneNotificationObject.isTest()}")
        } else {
            Log.d("pushNotifications","handleBackgroundClosedPushNotification category ${remoteMessage.data.get("category")}")
            intent.putExtra("category",remoteMessage.data.get("category"))
        }
        notificationsManager.buildAndSendPlainNotification(intent, true)
    }

    /**
     * A null or empty error array is logged as success; otherwise each error's message is logged
     * separately.
     */
    private fun logTokenUpdateResult(errors: Array<PingOneSDKError>?) {
        if (errors != null && errors.isNotEmpty()) {
            for (i in errors.indices) {
                Log.d("pushNotifications","PingOne for Customer token update failed: ${errors[i].message}")
            }
        } else {
            Log.d("pushNotifications","Token updated successfully")
        }
    }

    /**
     * "aps" must be a JSON string whose "alert" is an object. For
     * {"alert":{"title":"A","body":"B"}}, the extras become title "A" and body "B". A missing key
     * throws JSONException, which is caught. Because title is written first, a missing body still
     * leaves the title set.
     */
    private fun addAlertExtras(remoteMessage: RemoteMessage, intent: Intent) {
        val remoteData = remoteMessage.data
        if (remoteData.containsKey("aps")) {
            try {
                val jsonObject = JSONObject(remoteData["aps"]!!)
                intent.putExtra("title", jsonObject.get("alert").let { (it as JSONObject)["title"].toString() })
                intent.putExtra("body", jsonObject.get("alert").let { (it as JSONObject)["body"].toString() })
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }
}
