/*
 * Bridges React Native calls to the PingOne device SDK and to AppAuth OpenID Connect sign-in. The
 * login, pairing and elevated-access calls fetch the issuer's discovery document, build a request,
 * and start authorization with a broadcast PendingIntent. The result returns as a local broadcast
 * to the receiver, which exchanges the code for tokens and settles the promise kept in
 * storedPromise; a new auth call replaces that saved promise, so the receiver settles only the
 * latest one. Push approve and deny act on the notification object that processRemoteNotification
 * caches in NotificationsManager.store, and their callbacks clear the cached bundle afterwards.
 */
package com.minelix

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import auth.AuthConnectionBuilder
import auth.AuthRequestFactory
import auth.AuthServiceFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.firebase.messaging.FirebaseMessaging
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.types.NotificationProvider
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import net.openid.appauth.TokenResponse
import org.json.JSONObject
import reactutils.LifecycleEventListenerAdapter
import reactutils.writableMapOf
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Base64
import java.util.Comparator
import java.util.Date
import java.util.Locale

/**
 * Exposed to JavaScript under the name returned by getName; the fields below are per module
 * instance and shared by every call made through it.
 */
class PingOneModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "PingOne"

    /**
     * Promise of the auth flow in progress. fetchConfigurationAndPerformAuthRequest sets it, and
     * the discovery callback or the receiver settles it later; it is nulled after a discovery
     * error or a successful token exchange, so later callbacks find nothing to settle.
     */
    private var storedPromise: Promise? = null
    /**
     * Used only by createAuthPayload; the pattern has no seconds field, so expiry strings have
     * minute precision.
     */
    private val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault())
    /**
     * SDK error codes compared with callback errors to pick the APPROVAL_TIMEOUT and DEVICE_ROOTED
     * rejection codes.
     */
    private val timeoutError = PingOneSDKErrorType.PUSH_CONFIRMATION_TIMEOUT.errorCode
    private val deviceRootedError = PingOneSDKErrorType.FAILED_POLICY_REQUIREMENTS.errorCode

    /**
     * Created on first access, which needs a current activity; otherwise error() throws
     * IllegalStateException. The destroy listener disposes it, and the next access creates it anew.
     */
    private var authServiceInstance: AuthorizationService? = null
    private val authService: AuthorizationService
        get() = authServiceInstance ?: run {
            val activity = currentActivity ?: error("Current activity is null when initializing authService")
            AuthServiceFactory.create(activity).also { authServiceInstance = it }
        }

    /**
     * Receives the local broadcast that carries the authorization redirect result as a nested
     * Intent under EXTRA_INTENT.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                "com.minelix.action.PING_AUTHORIZATION" -> {
                    // Both parse calls below read this nested intent; when the extra is missing,
                    // both stay null and the null-response branch rejects.
                    val authIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    val response = authIntent?.let { AuthorizationResponse.fromIntent(it) }
                    val ex = authIntent?.let { AuthorizationException.fromIntent(it) }

                    // The error is checked before the response; on error the cached notification
                    // bundle is cleared as well.
                    if (ex != null) {
                        storedPromise?.reject("ERROR", ex.errorDescription)
                        NotificationsManager.store.setNotificationBundle(null)
                        return
                    }

                    // Codes -1/-1 build a generic AuthorizationException so the promise is
                    // rejected with a throwable that carries the message.
                    if (response == null) {
                        val fail = AuthorizationException(-1, -1, null, "Response is null", null, null)
                        storedPromise?.reject("ERROR", fail)
                        return
                    }

                    // Exchanges the authorization code for tokens through the lazily created
                    // authService, under the rules documented on that field.
                    authService.performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, err ->
                        if (err != null) {
                            storedPromise?.reject("ERROR", err)
                        } else {
                            // The promise is nulled right after resolving, so it is settled only
                            // once.
                            val payload = createAuthPayload(tokenResponse)
                            addLogLine("receiver authPayload $payload")
                            storedPromise?.resolve(payload)
                            storedPromise = null
                        }
                    }
                }
            }
        }
    }

    /**
     * Process-local broadcasts: only senders inside this app process reach the receiver.
     */
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * Registered once, when the module is constructed, and kept for the module's lifetime; it is
     * unregistered when React Native invalidates the module.
     */
    init {
        val filter = IntentFilter("com.minelix.action.PING_AUTHORIZATION")
        filter.addAction("com.minelix.action.PAIRING_FAILED")
        filter.addAction("com.minelix.action.PAIRING_SUCCESS")
        broadcastManager.registerReceiver(receiver, filter)

        // Disposing on host destroy releases the service built from the old activity; nulling the
        // field makes the getter build a new one from the next activity.
        context.addLifecycleEventListener(object : LifecycleEventListenerAdapter() {
            override fun onHostDestroy() {
                authServiceInstance?.dispose()
                authServiceInstance = null
                super.onHostDestroy()
            }
        })
    }

    /**
     * Undoes the registration made in init, so the receiver does not outlive the module.
     */
    override fun invalidate() {
        broadcastManager.unregisterReceiver(receiver)
        super.invalidate()
    }

    /**
     * Approves the push cached by processRemoteNotification and resolves true on success. A
     * timeout code rejects with APPROVAL_TIMEOUT and any other error with APPROVAL_FAILED. Every
     * outcome of the callback clears the cached bundle.
     */
    @ReactMethod
    fun approveTransaction(params: ReadableMap, promise: Promise) {
        addLogLine("approveTransaction")

        // Rejects at once when nothing is cached; without this guard the safe call below would
        // skip approve, and the promise would never settle.
        if (NotificationsManager.store.getNotificationObject() == null) {
            promise.reject("APPROVAL_FAILED", "NotificationsManager.cachedNotificationObject is null", null as Throwable?)
            return
        }

        NotificationsManager.store.getNotificationObject()?.approve(context) { error ->
            if (error != null) {
                addLogLine("approveTransaction PingOne approveTransaction error: ${error.message}")
                addLogLine("approveTransaction PingOne approveTransaction error code: ${error.code}")
                // A separate rejection code lets callers tell an expired confirmation apart from
                // other approval errors.
                if (error.code == timeoutError) {
                    addLogLine("approveTransaction PingOne approveTransaction error: ${error.message}")
                    promise.reject("APPROVAL_TIMEOUT", error.message)
                    NotificationsManager.store.setNotificationBundle(null)
                    return@approve
                }
                promise.reject("APPROVAL_FAILED", error.message)
                NotificationsManager.store.setNotificationBundle(null)
                return@approve
            }
            addLogLine("approveTransaction success")
            promise.resolve(true)
            NotificationsManager.store.setNotificationBundle(null)
        }
    }

    /**
     * Denies the cached push. It uses the same up-front guard as approveTransaction, and each
     * callback branch clears the cached bundle.
     */
    @ReactMethod
    fun denyTransaction(params: ReadableMap, promise: Promise) {
        addLogLine("denyTransaction")

        if (NotificationsManager.store.getNotificationObject() == null) {
            promise.reject("DENY_FAILED", "NotificationsManager.cachedNotificationObject is null", null as Throwable?)
            return
        }

        NotificationsManager.store.getNotificationObject()?.deny(context) { error ->
            if (error != null) {
                addLogLine("denyTransaction PingOne denyTransaction error: ${error.message}")
                promise.resolve(true)
                NotificationsManager.store.setNotificationBundle(null)
                return@deny
            }
            addLogLine("denyTransaction success")
            promise.resolve(true)
            NotificationsManager.store.setNotificationBundle(null)
        }
    }

    /**
     * Resolves the SDK's mobile payload string; login, pairingAuth and requestElevatedAccessToken
     * each require such a value as mobilePayload.
     */
    @ReactMethod
    fun generateMobilePayload(params: ReadableMap, promise: Promise) {
        addLogLine("generateMobilePayload")

        PingOne.generateMobilePayload(context) { mobilePayload, error ->
            if (error != null) {
                Log.e("PingOneModule", "PingOne.generateMobilePayload error")
                promise.reject("GENERATE_MOBILE_PAYLOAD_FAILED", error.message)
                return@generateMobilePayload
            }
            addLogLine("generateMobilePayload mobilePayload $mobilePayload")
            promise.resolve(mobilePayload)
        }
    }

    /**
     * Resolves the store's initial bundle, converted by convertBundleToMap, or null when the store
     * holds none.
     */
    @ReactMethod
    fun getAppClosedNotification(params: ReadableMap, promise: Promise) {
        addLogLine("pushNotifications, getLaunchNotification")

        val initialNotification = NotificationsManager.store.getInitialBundle()
        promise.resolve(initialNotification?.let { convertBundleToMap(it) })
    }

    /**
     * Gives the same result as getAppClosedNotification, without the log call.
     */
    @ReactMethod
    fun getNativeDebugInfo(params: ReadableMap, promise: Promise) {
        val initialNotification = NotificationsManager.store.getInitialBundle()

        promise.resolve(initialNotification?.let { convertBundleToMap(it) })
    }

    /**
     * Errors are joined with "; ", so messages a and b give "a; b", and a null message reads
     * "Unknown error".
     */
    @ReactMethod
    fun getPairedUsers(params: ReadableMap, promise: Promise) {
        PingOne.getInfo(context) { info, errors ->
            if (!errors.isNullOrEmpty()) {
                val formattedErrors = errors.joinToString("; ") { error ->
                    error.message ?: "Unknown error"
                }
                Log.e("getPairedUsers", "Errors: $formattedErrors")
                promise.reject("get_paired_users_failed", formattedErrors)
                return@getInfo
            }

            if (info == null) {
                Log.e("getPairedUsers", "Device info is null with no errors")
                promise.reject("get_paired_users_failed", "Device info was null")
                return@getInfo
            }
            // JS receives the SDK's string form of the device info, not a structured map.
            val activeUsers = info.toString()
            addLogLine("getPairedUsers activeUsers $activeUsers")
            promise.resolve(activeUsers)
        }
    }

    /**
     * Resolves the cached notification bundle only when the tray also holds a notification posted
     * within maxAgeMillis, and it cancels the newest such entry. Example: with maxAgeMillis 60000
     * and entries posted 10 s and 90 s ago, only the 10 s entry qualifies and is cancelled.
     * Otherwise it resolves null, even if a bundle is cached.
     */
    @ReactMethod
    fun getUnactionedNotificationFromTray(params: ReadableMap, promise: Promise) {
        addLogLine("pushNotifications getUnactionedPingNotificationFromTray")
        if (!params.hasKey("maxAgeMillis")) {
            promise.reject(
                "GET_UNACTIONED_NOTIFICATION_FROM_TRAY_FAILED",
                "maxAgeMillis not found or not a String",
                null as Throwable?
            )
            return
        }
        val maxAgeMillis: Int = params.getInt("maxAgeMillis")

        val notificationsFromTray = getNotificationsWithinAge(maxAgeMillis, context)

        val cachedNotification = NotificationsManager.store.getNotificationBundle()
        val storedNotification = cachedNotification?.let { convertBundleToMap(it) }
        // maxByOrNull picks the newest by postTime on its own and does not depend on the list's
        // sort order.
        val recentNotification = notificationsFromTray.maxByOrNull { it.postTime }

        if (recentNotification != null && storedNotification != null) {
            val notificationId = recentNotification.id
            val tag = recentNotification.tag
            val notificationManager = NotificationManagerCompat.from(context)
            // Cancelling by tag and id removes only that one tray entry.
            notificationManager.cancel(tag, notificationId)
            addLogLine("pushNotifications getUnactionedPingNotificationFromTray storedNotification $storedNotification")
            promise.resolve(storedNotification)
            return
        }
        addLogLine("pushNotifications getUnactionedPingNotificationFromTray storedNotification is null")
        promise.resolve(null)
    }

    /**
     * Builds the login request from savedUsername (which may be null) and mobilePayload, then runs
     * the shared discovery-then-authorize flow; the receiver settles the promise later.
     */
    @ReactMethod
    fun login(params: ReadableMap, promise: Promise) {
        val issuerUrl = params.getString("issuerUrl")
        val savedUsername = params.getString("savedUsername")
        if (issuerUrl == null) {
            addLogLine("login: idToken is null")
            promise.reject("LOGIN_FAILED", "issuerUrl not found or not a String")
            return
        }
        val mobilePayload = params.getString("mobilePayload")
            ?: run {
                addLogLine("pairingAuth: pairing failed. mobilePayload not found or not a String")
                promise.reject("PAIRING_FAILED", "mobilePayload not found or not a String")
                return
            }

        fetchConfigurationAndPerformAuthRequest(
            issuerUrl,
            AuthRequestFactory.loginRequest(savedUsername, mobilePayload),
            promise
        )
    }

    /**
     * The promise resolves with migrationStatus once migration reports no error. The FCM token
     * registration that follows runs on its own, and its outcome is only logged.
     */
    @ReactMethod
    fun migrateFromPingID(params: ReadableMap, promise: Promise) {
        PingOne.migrateFromPingID(context) { migrationStatus, pairingInfo, pingOneSDKError ->
            addLogLine("PingOne.migrateFromPingID() migrationStatus: ${migrationStatus}.")
            addLogLine("PingOne.migrateFromPingID() pairingInfo: ${pairingInfo}.")

            if (pingOneSDKError != null) {
                addLogLine("PingOne.migrateFromPingID() error: ${pingOneSDKError}.")
                promise.reject("MIGRATION_FAILED", pingOneSDKError.message)
                return@migrateFromPingID
            }

            // Hands the current FCM registration token to the SDK, tagged with the FCM provider.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    PingOne.setDeviceToken(context, task.result, NotificationProvider.FCM) { errorList ->
                        if (errorList?.isEmpty() == false) {
                            errorList.forEach { e ->
                                addLogLine("PingOne.migrateFromPingID PingOne for Customer token update failed: ${e.message}")
                            }
                        } else {
                            addLogLine("PingOne.migrateFromPingID Token ${task.result} updated successfully")
                        }
                    }
                } else {
                    addLogLine("Fetching FCM registration token failed ${task.exception}.")
                }
            }

            addLogLine("PingOne.migrateFromPingID success.")
            val migrationResponse = Arguments.createMap()
            migrationResponse.putString("migrationStatus", migrationStatus.toString())
            promise.resolve(migrationResponse)
        }
    }

    @ReactMethod
    fun pairWithManualEnrollment(params: ReadableMap, promise: Promise) {
        val idToken = params.getString("idToken")
        if (idToken == null) {
            promise.reject("PAIRING_FAILED", "idToken is null")
            return
        }
        // Reads the claim from the unverified JWT payload. A token without the claim or without a
        // payload segment is rejected.
        val pairingKey = try {
            decodeJwtClaim(idToken, "p1_pairing_key") as String
        } catch (e: Exception) {
            promise.reject("PAIRING_FAILED", e.message)
            return
        }
        addLogLine("pairWithManualEnrollment p1_pairing_key $pairingKey")

        // Pairs the device with the key taken from the token and resolves pairingInfo's string
        // form.
        PingOne.pair(context, pairingKey) { pairingInfo, error ->
            if (error != null) {
                addLogLine("pairWithManualEnrollment errorCode: ${error.code}" + ": message ${error.message}")
                // The FAILED_POLICY_REQUIREMENTS code reaches JS as DEVICE_ROOTED; every other
                // code reaches it as PAIRING_FAILED.
                promise.reject(
                    if (error.code == deviceRootedError) "DEVICE_ROOTED" else "PAIRING_FAILED",
                    error.message
                )
                return@pair
            }

            promise.resolve(pairingInfo.toString())
        }
    }

    /**
     * Same flow as login, but the request comes from AuthRequestFactory.pairingRequest and does
     * not need a username.
     */
    @ReactMethod
    fun pairingAuth(params: ReadableMap, promise: Promise) {
        val issuerUrl = params.getString("issuerUrl")
            ?: run {
                addLogLine("pairingAuth: pairing failed. issuerUrl not found or not a String")
                promise.reject("PAIRING_FAILED", "issuerUrl not found or not a String")
                return
            }

        val mobilePayload = params.getString("mobilePayload")
            ?: run {
                addLogLine("pairingAuth: pairing failed. mobilePayload not found or not a String")
                promise.reject("PAIRING_FAILED", "mobilePayload not found or not a String")
                return
            }

        fetchConfigurationAndPerformAuthRequest(
            issuerUrl,
            AuthRequestFactory.pairingRequest(mobilePayload),
            promise
        )
    }

    /**
     * Parses a push payload with the SDK and caches the resulting notification object in
     * NotificationsManager.store for approveTransaction and denyTransaction.
     */
    @ReactMethod
    fun processRemoteNotification(params: ReadableMap, promise: Promise) {
        if (!params.hasKey("userInfo")) {
            promise.reject("PROCESS_REMOTE_NOTIFICATION_FAILED", "userInfo not found or not valid", null as Throwable?)
            return
        }
        // The SDK takes the payload as a String, so the map is passed through toString().
        val userInfo = params.getMap("userInfo").toString()

        PingOne.processRemoteNotification(context, userInfo) { notificationObject, pingOneSDKError ->
            if (notificationObject == null) {
                addLogLine("pushNotifications notificationObject is null")
                promise.resolve(true)
                return@processRemoteNotification
            }

            if (pingOneSDKError != null) {
                addLogLine("pushNotifications pingOneSDKError ${pingOneSDKError.message}")
                promise.reject("PROCESS_REMOTE_NOTIFICATION_FAILED", pingOneSDKError.message)
                return@processRemoteNotification
            }

            NotificationsManager.store.setNotificationObject(notificationObject)

            promise.resolve(true)
        }
    }

    /**
     * Checks issuerUrl, pingUserId and mobilePayload in that order and rejects on the first one
     * missing, then runs the shared flow with an elevated-access request.
     */
    @ReactMethod
    fun requestElevatedAccessToken(params: ReadableMap, promise: Promise) {
        addLogLine("requestElevatedAccessToken")

        val issuerUrl = params.getString("issuerUrl")
        val pingUserId = params.getString("pingUserId")

        if (issuerUrl == null) {
            promise.reject("PAIRING_FAILED", "issuerUrl not found or not a String")
            return
        }
        if (pingUserId == null) {
            promise.reject("PAIRING_FAILED", "pingUserId not found or not a String")
            return
        }
        val mobilePayload = params.getString("mobilePayload")
            ?: run {
                addLogLine("pairingAuth: pairing failed. mobilePayload not found or not a String")
                promise.reject("PAIRING_FAILED", "mobilePayload not found or not a String")
                return
            }

        fetchConfigurationAndPerformAuthRequest(
            issuerUrl,
            AuthRequestFactory.elevatedAccessRequest(pingUserId, mobilePayload),
            promise
        )
    }

    /**
     * Resolves the support id that the SDK returns after sending its logs.
     */
    @ReactMethod
    fun sendLogs(params: ReadableMap, promise: Promise) {
        PingOne.sendLogs(context) { supportId, pingOneSDKError ->
            addLogLine("PingOne.sendLogs() supportId: $supportId.")

            if (pingOneSDKError != null) {
                addLogLine("PingOne.sendLogs() error: $pingOneSDKError.")

                promise.reject("SEND_LOGS_FAILED", pingOneSDKError.message)
                return@sendLogs
            }

            addLogLine("PingOne.sendLogs success.")
            promise.resolve(supportId)
        }
    }

    // Intentionally a no-op: log lines are discarded.
    private fun addLogLine(line: String) {
    }

    /**
     * Each field is null when tokenResponse or that token is absent. The expiry, in epoch
     * milliseconds, is formatted with df.
     */
    private fun createAuthPayload(tokenResponse: TokenResponse?): WritableMap {
        val expirationDate = tokenResponse?.accessTokenExpirationTime?.let { df.format(Date(it)) }
        return writableMapOf(
            "accessToken" to tokenResponse?.accessToken,
            "idToken" to tokenResponse?.idToken,
            "accessTokenExpirationDate" to expirationDate
        )
    }

    /**
     * Builds the PendingIntent that AppAuth fires on completion and on cancellation. It targets
     * PingAuthorizationReceiver and carries the discovery JSON as extra_auth when a discovery
     * document exists.
     */
    private fun createPostAuthorizationIntent(
        request: AuthorizationRequest,
        configuration: AuthorizationServiceDiscovery?
    ): PendingIntent {
        val intent = Intent(context, PingAuthorizationReceiver::class.java)
        if (configuration != null) {
            intent.putExtra("extra_auth", configuration.docJson.toString())
        }
        // Android 12 (S) and later require an explicit mutability flag, and FLAG_MUTABLE lets
        // AppAuth add the result extras to the intent when it fires.
        val mutabilityFlag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        // request.hashCode() is the request code, so different requests usually get distinct
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
        return PendingIntent.getBroadcast(
            context,
            request.hashCode(),
            intent,
            mutabilityFlag or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Saves the promise and fetches the discovery document at issuerUrl with
     * /.well-known/openid-configuration appended. On success it builds the request with
     * createRequest and starts authorization.
     */
    private fun fetchConfigurationAndPerformAuthRequest(
        issuerUrl: String,
        createRequest: (AuthorizationServiceConfiguration) -> AuthorizationRequest,
        promise: Promise
    ) {
        // Saved before the network call because the final result arrives in the receiver, which
        // has no other access to this promise.
        storedPromise = promise

        // AuthConnectionBuilder supplies the HTTP connections used for the discovery fetch.
        AuthorizationServiceConfiguration.fetchFromUrl(
            Uri.parse("$issuerUrl/.well-known/openid-configuration"),
            { serviceConfig: AuthorizationServiceConfiguration?, exception ->
                if (exception != null) {
                    storedPromise?.reject("ERROR", exception)
                    storedPromise = null
                }
                if (serviceConfig != null) {
                    val authRequest = createRequest(serviceConfig)
                    performAuthRequest(authRequest, serviceConfig)
                }
            },
            AuthConnectionBuilder
        )
    }

    /**
     * One PendingIntent serves for both completion and cancellation, so both outcomes reach the
     * receiver, where a cancellation arrives as an AuthorizationException.
     */
    private fun performAuthRequest(request: AuthorizationRequest, serviceConfig: AuthorizationServiceConfiguration) {
        addLogLine("authorize request " + request.jsonSerializeString())

        val postAuthorizationIntent = createPostAuthorizationIntent(request, serviceConfig.discoveryDoc)
        authService.performAuthorizationRequest(request, postAuthorizationIntent, postAuthorizationIntent)
    }

    companion object {
        /**
         * Orders notifications oldest first by postTime.
         */
        class PostTimeComparator : Comparator<StatusBarNotification> {
            override fun compare(a: StatusBarNotification, b: StatusBarNotification): Int {
                return compareValues(a.postTime, b.postTime)
            }
        }

        @JvmStatic
        fun parseToken(idToken: String?, field: String?): Any {
            return decodeJwtClaim(idToken, field)
        }

        // Decodes the JWT payload; returns the given claim as a string, or the whole payload when no claim is given.
        fun decodeJwtClaim(idToken: String?, field: String?): Any {
            // Index 1 of the dot-split token is the payload segment; a token with no dot makes
            // get(1) throw IndexOutOfBoundsException. getUrlDecoder also accepts the unpadded
            // base64url that JWT segments use.
            val idTokenSplit = idToken?.split(".")
            val payloadString = String(Base64.getUrlDecoder().decode(idTokenSplit?.get(1) ?: ""))
            val jsonPayload = JSONObject(payloadString)

            // getString throws JSONException when the claim is missing and returns non-string
            // values in their string form.
            return if (field !== null) {
                jsonPayload.getString(field)
            } else {
                jsonPayload
            }
        }

        /**
         * Lists this app's currently posted notifications that are younger than maxAgeMillis,
         * oldest first.
         */
        fun getNotificationsWithinAge(
            maxAgeMillis: Int,
            context: ReactApplicationContext
        ): List<StatusBarNotification> {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notifications = nm.activeNotifications.toList()

            val filteredList = notifications.filter {
                // Keeps entries whose age in milliseconds is below the limit. Example: with
                // maxAgeMillis 5000, an entry posted 2000 ms ago stays and one posted 8000 ms ago
                // is dropped.
                Instant.now().toEpochMilli() - it.postTime < maxAgeMillis
            }
            return filteredList.sortedWith(PostTimeComparator())
        }
    }

    /**
     * Each value is stored as its string form, so numbers and booleans reach JS as text and a null
     * value becomes the text "null".
     */
    private fun convertBundleToMap(bundle: Bundle): ReadableMap {
        val map = com.facebook.react.bridge.WritableNativeMap()
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            map.putString(key, "$value")
        }
        return map
    }
}
