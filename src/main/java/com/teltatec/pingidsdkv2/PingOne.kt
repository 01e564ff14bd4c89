package com.teltatec.pingidsdkv2

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.migration.MigrationStatus
import com.teltatec.pingidsdkv2.types.NotificationProvider
import com.teltatec.pingidsdkv2.types.OneTimePasscodeInfo
import com.teltatec.pingidsdkv2.types.PairingInfo
import com.teltatec.pingonemfa.AuthCallback
import com.teltatec.pingonemfa.AuthenticationHandler
import com.teltatec.pingonemfa.ClaimAuthenticationCodeRequest
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.DeviceInfo
import com.teltatec.pingonemfa.EnrollmentHolder
import com.teltatec.pingonemfa.InvalidSecretException
import com.teltatec.pingonemfa.JwtHelper
import com.teltatec.pingonemfa.KeyStoreHelper
import com.teltatec.pingonemfa.MissingSecretException
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.RegionData
import com.teltatec.pingonemfa.RegionRequestRouter
import com.teltatec.pingonemfa.SecretDecryptException
import com.teltatec.pingonemfa.SecureStorageUtils
import com.teltatec.pingonemfa.ServerErrorResponse
import com.teltatec.pingonemfa.StringChecks
import com.teltatec.pingonemfa.TotpSecretStore
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.EnumMap
import com.google.gson.JsonObject
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * The entry point to PingOne Android SDK.
 */
object PingOne {
    /**
     * Interface definition for a callback to be invoked when a call to interact with PingOne returns.
     */
    fun interface PingOneAuthenticationStatusCallback {
        /**
         * Used to inform the user that their authentication request has been completed.
         * Returns the authentication result only if success.
         *
         * @param status `String` value of the Authentication status.
         * @param error `PingOneSDKError` in case the authentication failed.
         */
        fun onComplete(status: String?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for a callback to be invoked when a call to interact with PingOne returns.
     */
    fun interface PingOneAuthenticationCallback {

        /**
         * Used to inform the user that their authentication request has been completed.
         * Returns the authentication result only if success.
         *
         * @param authentication [AuthenticationObject] object containing authentication details.
         * @param error `PingOneSDKError` in case the authentication failed.
         */
        fun onComplete(authentication: AuthenticationObject?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for a callback to be invoked when a [PingOne.processRemoteNotification] call returns.
     */
    fun interface PingOneNotificationCallback {

        /**
         * Used to inform the user that the notification has been handled and returns the notification data if any.
         *
         * @param notification [NotificationObject] object containing notification data if notification was handled.
         * @param error `PingOneSDKError` in case the notification handling failed.
         */
        fun onComplete(notification: NotificationObject?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for a callback to be invoked when a [PingOne.testRemoteNotification] call returns.
     */
    fun interface PingOneTestRemoteNotificationCallback {

        /**
         * Used to inform the user of the notification test result.
         *
         * @param result `TestResult` enum indicating Test result.
         * @param tests [NotificationTest] object containing test steps results.
         * @param error `PingOneSDKError` in case the test failed.
         */
        fun onComplete(result: NotificationTest.TestResult?, tests: Array<NotificationTest>?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for callback to be used in [PingOne.pair] call.
     */
    fun interface PingOneSDKPairingCallback : PingOneSDKCallback {
        override fun onComplete(error: PingOneSDKError?) {}

        /**
         * Used to inform the user that the request has been completed and will pass the sdk error, if any.
         *
         * @param pairing `PairingInfo`, if any.
         * @param error `PingOneSDKError`, if any otherwise `null` if success.
         */
        fun onComplete(pairing: PairingInfo?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for callback to be used in [PingOne.configure] and [PingOne.pair] function calls.
     */
    fun interface PingOneSDKCallback {
        /**
         * Used to inform the user that the request has been completed and will pass the sdk error, if any.
         *
         * @param error `PingOneSDKError`, if any otherwise `null` if success.
         */
        fun onComplete(error: PingOneSDKError?)
    }

    /**
     * Interface definition for a callback to be invoked when a [PingOne.getOneTimePassCode] call returns.
     */
    fun interface PingOneOneTimePasscodeCallback {

        /**
         * Used to inform the user that the result of OTP request as follows:
         * - The OTP code,
         * - The expiration time of the current OTP code,
         * - The validity period of the OTP Code,
         * - Error, if any.
         *
         * @param info [OneTimePasscodeInfo] object containing the OTP code, the expiration time,
         * the valid duration and the time interval.
         * @param error `PingOneSDKError`, if any.
         */
        fun onComplete(info: OneTimePasscodeInfo?, error: PingOneSDKError?)
    }

    fun interface PingOneSetDeviceTokenCallback {
        fun onComplete(errors: Array<PingOneSDKError>?)
    }


    /**
     * Interface definition for a callback to be invoked when a [PingOne.generateMobilePayload] call returns.
     */
    fun interface PingOneGenerateMobilePayloadCallback {

        /**
         * Used to inform the user of the result of generating a mobile payload.
         *
         * @param payload a `String` representing the mobile payload
         * @param error a [PingOneSDKError], if any.
         */
        fun onComplete(payload: String?, error: PingOneSDKError?)
    }



    /**
     * Interface definition for a callback to be invoked when a call to interact with PingOne returns.
     */
    fun interface PingOnePairingObjectCallback {

        /**
         * Used to inform the user of the result of a processIdToken call.
         *
         * @param pairingObject [PairingObject] object, if any.
         * @param error a [PingOneSDKError], if any.
         */
        fun onComplete(pairingObject: PairingObject?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for a callback to be invoked when a [PingOne.migrateFromPingID] call returns.
     */
    fun interface PingOneMigrationStatusCallback {

        /**
         * Used to inform the user that either a migration took place or no migration took place.
         *
         * @param status `MigrationStatus` enum indicating the status of the migration.
         * @param pairingInfo `PairingInfo` object representing the pairingInfo if migration took place.
         * @param error `PingOneSDKError`, if any.
         */
        fun onComplete(status: MigrationStatus?, pairingInfo: PairingInfo?, error: PingOneSDKError?)
    }

    /**
     * Interface definition for callback used in [PingOne.getInfo].
     */
    fun interface PingOneGetInfoCallback {

        /**
         * Used to inform the user of the result of a getInfo call and will receive data in case of success or an [PingOneSDKError] in case of an error.
         *
         * @param info [JsonObject] object
         * @param error a [PingOneSDKError], if any.
         */
        @Deprecated("Deprecated since 2.0.0")
        fun onComplete(info: JsonObject?, error: PingOneSDKError?) {}

        /**
         * Used to inform the user of the result of a getInfo call and will receive data in case of success or an array of [PingOneSDKError] in case of an error.
         *
         * @param info [JsonObject] object
         * @param errors a array of [PingOneSDKError], if any.
         */
        fun onComplete(info: JsonObject?, errors: Array<PingOneSDKError>?)
    }

    /**
     * Interface definition for a callback to be invoked when a call to [sendLogs] function returns.
     */
    fun interface PingOneSendLogsCallback {
        /**
         * Used to inform the user of the result from sendLogs method.
         *
         * @param result [String] with the result of the operation.
         * @param error `PingOneSDKError` in case the operation failed.
         */
        fun onComplete(result: String?, error: PingOneSDKError?)
    }

    /**
     * Returns the current one time passcode.
     *
     * @param context which allows access to application specific resources and classes
     * @param callback is the callback with the obtained passcode data
     */
    @JvmStatic
    fun getOneTimePassCode(context: Context, callback: PingOneOneTimePasscodeCallback) {
        // check if TOTP is enabled
        var totpError: PingOneSDKError? = null
        // Fetched before the checks below and not used: currentTimeWindow is static.
        val totpSecretStore = TotpSecretStore.getInstance()
        val secret = PreferencesManager.getInstance().getDecryptedValue(context, "totp_secret")
        // An unset flag reads as false, so a device that never stored a state gets
        // PASSCODE_NOT_VERIFIED.
        val totpState = context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).getBoolean("totp_state", false)
        val dataManagerHolder = DataManager.instance
        val dataManager = dataManagerHolder.getOrCreate(context)
        // Check order decides which single error is reported: not paired beats a blank secret,
        // which beats an unverified passcode.
        if (!dataManager.isApplicationPaired) {
            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED
            totpError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
        } else if (StringChecks.isBlank(secret)) {
            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.INTERNAL_ERROR
            totpError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            // 30006 is also used when MissingSecretException is caught below, so callers cannot
            // tell a blank stored secret from a missing one.
            totpError.userInfo["InternalErrorCode"] = "30006"
        } else if (!totpState) {
            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.PASSCODE_NOT_VERIFIED
            totpError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
        }
        // Exactly one error is reported, and the method returns before any passcode is computed.
        if (totpError != null) {
            SdkFlowCoordinator.logger.info(totpError.message)
            callback.onComplete(null, totpError)
            return
        }

        try {
            // If no window is returned, the callback receives null info together with a null
            // error.
            val timeWindow = TotpSecretStore.currentTimeWindow(context)
            val now = System.currentTimeMillis()
            val oneTimePasscodeInfo = timeWindow?.let {
                // The code is null when the window has no entry for the current time.
                val code = it.windowFor(now)?.code
                val endMillis = it.endMillis
                // window_size falls back to -1 when it was never stored.
                OneTimePasscodeInfo(
                        code, endMillis,
                        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).getInt("window_size", -1)
                )
            }
            callback.onComplete(oneTimePasscodeInfo, null)
        } catch (missing: MissingSecretException) {
            // Each secret failure maps to its own internal code (missing 30006, invalid 30007,
            // decrypt failure 30008). Only the missing case is logged at error level.
            SdkFlowCoordinator.logger.error(missing.message)
            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.INTERNAL_ERROR
            totpError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            totpError.userInfo["InternalErrorCode"] = "30006"
            callback.onComplete(null, totpError)
            return
        } catch (ex: SecretDecryptException) {
            SdkFlowCoordinator.logger.info(ex.message)
            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.INTERNAL_ERROR
            totpError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            totpError.userInfo["InternalErrorCode"] = "30008"
            callback.onComplete(null, totpError)
        } catch (invalidSecret: InvalidSecretException) {
            SdkFlowCoordinator.logger.info(invalidSecret.message)
            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.INTERNAL_ERROR
            totpError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            totpError.userInfo["InternalErrorCode"] = "30007"
            callback.onComplete(null, totpError)
        }
    }

    /**
     * Sets the push notification token of the device.
     *
     * @param context which allows access to application specific resources and classes
     * @param deviceToken is the push notification token
     * @param platform for which push notifications will be sent
     * @param callback is the callback when the update has finished
     */
    @JvmStatic
    fun setDeviceToken(context: Context, deviceToken: String, platform: NotificationProvider, callback: PingOneSetDeviceTokenCallback) {
        PingOneApiFlows.setDeviceToken(context, deviceToken, platform, callback)
    }

    /**
     * Migrates a device paired with PingID to PingOne.
     * @param context the context
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun migrateFromPingID(context: Context, callback: PingOneMigrationStatusCallback) {
        PingOneApiFlows.migrate(context, callback)
    }

    /**
     * Set the Google Play Integrity cloud project number.
     * @param context the application context
     * @param projectNumber the google cloud project number
     */
    @JvmStatic
    fun setGooglePlayIntegrityProjectNumber(context: Context, projectNumber: String) {
        val dataManagerHolder = DataManager.instance
        val dataManager = dataManagerHolder.getOrCreate(context)
        // Kept in memory for this process and written to secure storage so it survives a restart.
        // removePingOneLocalData clears both.
        dataManager.gcpn = projectNumber
        SecureStorageUtils.saveSecureValue(dataManager.context, dataManager.gcpnKey, projectNumber)
    }

    /**
     * Get device info
     * @param context the application context
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun getInfo(context: Context, callback: PingOneGetInfoCallback) {
        val task = DeviceInfoTask(context, callback)
        // The task's onSuccess runs once trust is in place. Otherwise its onError receives the
        // failure.
        PingOneApiFlows.ensureTrustThen(context, task)
    }

    /**
     * Sets whether push notifications are allowed.
     *
     * @param context application context
     * @param enabled whether to allow or not
     */
    @JvmStatic
    fun allowPushNotifications(context: Context, enabled: Boolean) {
        SdkFlowCoordinator.allowPushNotifications(context, enabled)
    }

    /**
     * Process the OIDC token.
     *
     * @param idToken the OIDC token should be in string format
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun processIdToken(idToken: String, callback: PingOnePairingObjectCallback) {
        val logger = SdkFlowCoordinator.logger
        val message = "flow=[OIDC_AUTH] message=\"received OIDC token\""

        logger.debug(message)
        // send to JWT helper.
        val realToken = JwtHelper.extractJwtPayload(idToken)
        val serializer = Gson()
        // The result is nullable, so a payload that does not map to an enrollment ends up in the
        // first branch below.
        val payload = serializer.fromJson(realToken, EnrollmentHolder::class.java) as EnrollmentHolder?
        if (payload == null) {
            logger.info("flow=[OIDC_AUTH] message=\"No enrollment model in token\"")
            // A token without enrollment data is not treated as an error. Both arguments are null,
            // and callers must read that as nothing to pair.
            callback.onComplete(null, null)
        } else if (payload.pingOneEnrollment == null) {
            logger.info("flow=[OIDC_AUTH] message=\"No enrollment object in the enrollment model within token\"")
            callback.onComplete(null, null)
        } else if (payload.pingOneEnrollment!!.pairingKey == null) {
            logger.warn("flow=[OIDC_AUTH] message=\"No pairing key in the enrollment object\"")
            // With no pairing key, a server-supplied error model becomes SERVER_ERROR (internal
            // code 30025). Without one, PAIRING_KEY is reported.
            if (payload.pingOneEnrollment!!.errorModel != null) {
                logger.warn("flow=[OIDC_AUTH] message=\"enrollment object contains an error object\"")
                val errorModel: ServerErrorResponse = payload.pingOneEnrollment!!.errorModel!!
                val type = PingOneSDKErrorType.SERVER_ERROR
                val errorObject = PingOneSDKError(type.errorCode, type.errorMessage)
                errorObject.userInfo["type"] = "SERVER"
                errorObject.userInfo["InternalErrorCode"] = "30025"
                // The server's message is passed on under the InternalError key.
                errorObject.userInfo["InternalError"] = errorModel.message
                callback.onComplete(null, errorObject)
            } else {
                logger.warn("flow=[OIDC_AUTH] message=\"there was no error details in the enrollment object\"")
                val errorType = PingOneSDKErrorType.PAIRING_KEY
                val err = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
                callback.onComplete(null, err)
            }
        } else {
            logger.info("flow=[OIDC_AUTH] message=\"pairing key found, return it to the calling app\"")
            val key = payload.pingOneEnrollment!!.pairingKey
            // The key was checked for null in the branch above.
            callback.onComplete(PairingObject(pairingKey = key!!), null)
        }
    }

    /**
     * Pair the user's device with PingOne.
     *
     * @param context the context
     * @param pairingKey is the key that will help to pair and links to user
     * @param callback is the callback to be fired upon completion
     */
    @Deprecated("Please use the PingOneSDKPairingCallback variant")
    @JvmStatic
    fun pair(context: Context, pairingKey: String, callback: PingOneSDKCallback) {
        // PingOneSDKPairingCallback extends PingOneSDKCallback, so a pairing callback resolves to
        // the more specific overload below.
        PingOneApiFlows.pair(context, pairingKey, callback)
    }

    /**
     * Pair the user's device with PingOne.
     *
     * @param context the context
     * @param pairingKey is the key that will help to pair and links to user
     * @param callback is the callback to be fired upon completion
     */
    @JvmStatic
    fun pair(context: Context, pairingKey: String, callback: PingOneSDKPairingCallback) {
        PingOneApiFlows.pair(context, pairingKey, callback)
    }

    /**
     * Configure SDK to use a specific region
     *
     * @param context the context
     * @param geo the geo
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun configure(context: Context, geo: PingOneGeo, callback: PingOneSDKCallback) {
        PingOneApiFlows.configure(context, geo, callback)
    }

    /**
     * Process FCM payload without a context
     * @param message the message data
     * @param callback the callback to be fired upon completion
     */
    @Deprecated("Please use the variant with a Context")
    @JvmStatic
    fun processRemoteNotification(message: RemoteMessage, callback: PingOneNotificationCallback) {
        // Forwards a null context to the context-taking variant.
        processRemoteNotification(null, message, callback)
    }

    /**
     * Process FCM payload
     * @param context the application context
     * @param message the message data
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun processRemoteNotification(context: Context?, message: RemoteMessage, callback: PingOneNotificationCallback) {
        // A new coordinator is created for every message.
        val sdk = SdkFlowCoordinator()
        sdk.handleFcmMessage(context, message, callback)
    }

    /**
     * Test if the notifications are working normally by executing a test transaction to PingOne.
     * Returns a TestResult indicating the test result and list of tests detailing more information about the specific steps in executing the test.
     *
     * @param context the context
     * @param geo the geo
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun testRemoteNotification(context: Context, geo: PingOneGeo, callback: PingOneTestRemoteNotificationCallback) {
        PingOneApiFlows.testRemoteNotification(context, geo, callback)
    }

    /**
     * Use for handling HMS (mobile) notifications received for PingOne authentication
     *
     * @param context the context
     * @param hmsData message data sent to this app
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun processRemoteNotification(context: Context, hmsData: String?, callback: PingOneNotificationCallback) {
        SdkFlowCoordinator.logger.info("flow=[PUSH_RECEIVED] message=\"HMS MessageData received\"")
        var messageData: String? = null
        // Check if payload contains keyword "PingOne"
        if (hmsData != null && hmsData.contains("PingOne")) {
            SdkFlowCoordinator.logger.info("flow=[PUSH_RECEIVED] message=\"keyword found. messageData was sent from PingOne\"")
            try {
                val jsonObject = JSONObject(hmsData)
                // A missing or JSON-null PingOne key leaves messageData null.
                if (!jsonObject.isNull("PingOne")) {
                    messageData = jsonObject.getString("PingOne")
                }
            } catch (e: JSONException) {
                // A parse failure is only logged. A null messageData is still forwarded below and
                // handled by the coordinator.
                SdkFlowCoordinator.logger.error("flow=[PUSH_RECEIVED] message=\"unable to getString from jsonObject\"", e)
            }
        }
        // sending message to sdk to handle the messageData.
        val sdkFlowCoordinator = SdkFlowCoordinator()
        sdkFlowCoordinator.handleRemoteMessage(context, messageData, callback)
    }

    /**
     * Perform authentication based on the authentication code received from PingOne.  Returns the authentication result from PingOne
     *
     * @param context the context
     * @param authenticationCode the authentication code
     * @param callback the callback to be fired upon completion
     */
    @JvmStatic
    fun authenticate(context: Context, authenticationCode: String, callback: PingOneAuthenticationCallback) {
        PingOneApiFlows.logger.info("flow=[API_CALL] message=\"authenticate\"")
        val coordinator = SdkFlowCoordinator()
        SdkFlowCoordinator.logger.info("flow=[AUTHENTICATION_FLOW] message=\"Start authentication\"")

        val handler = AuthenticationHandler()
        // strip the deep link prefix if the code was passed as a link
        val onlyAuth: String? =
            if (authenticationCode.contains("pingonesdk?authentication_code")) {
                try {
                    authenticationCode.substring(authenticationCode.indexOf("pingonesdk?authentication_code") + 31)
                } catch (e: IndexOutOfBoundsException) {
                    // If the marker ends the string, the index is length + 1 and substring
                    // throws. The code is then reported as AUTHENTICATION_CODE_INVALID.
                    null
                }
            } else authenticationCode
        // The region comes from the first two characters of the stripped code. take(2) returns the
        // whole string when it is shorter.
        val requestRegion = DeviceInfo.regionForCode(onlyAuth.orEmpty().take(2))
        val dataManagerHolder = DataManager.instance
        val dataManager = dataManagerHolder.getOrCreate(context)

        // The device counts as paired to a region only if the region has an entry and that entry
        // is active. After removePingOneLocalData the map is empty, so every region fails here.
        val regionData: RegionData? = dataManager.regionsMap[requestRegion]

        if (regionData == null || regionData.isRegionActive.not()) {
            SdkFlowCoordinator.logger.info("flow=[AUTHENTICATION_FLOW] message=\"Device is not paired to the region {}\"", requestRegion)

            val errorType: PingOneSDKErrorType = PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED
            callback.onComplete(null, PingOneSDKError(errorType.errorCode, errorType.errorMessage))
            return
        } else {
            SdkFlowCoordinator.logger.info("flow=[AUTHENTICATION_FLOW] message=\"Start authentication\"")


            // Attestation is checked before an invalid code is rejected, so it also runs for codes
            // rejected below.
            coordinator.checkAttestation(context, requestRegion)

            if (onlyAuth == null) {
                val type = PingOneSDKErrorType.AUTHENTICATION_CODE_INVALID
                callback.onComplete(null, PingOneSDKError(type.errorCode, type.errorMessage))
                return
            }

            val request = ClaimAuthenticationCodeRequest(context, onlyAuth, requestRegion)
            val router: RegionRequestRouter = RegionRequestRouter.instance.getOrCreate(context)

            val resultCallback = AuthCallback(handler, requestRegion, callback)
            router.route(request, resultCallback)
        }
    }

    /**
     * Removes the PingOne keystore entries and clears all locally stored PingOne data.
     * @param context the application context
     */
    @JvmStatic
    fun removePingOneLocalData(context: Context) {
        // remove keystore entries
        try {
            // A KeyStore must be loaded before entries can be deleted. The AndroidKeyStore takes a
            // null parameter here.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)

            val dataManagerHolder = DataManager.instance
            val manager = dataManagerHolder.getOrCreate(context)

            // Removes both generated key pairs plus the two fixed aliases.
            keyStore.deleteEntry(manager.ecKeyPairSa)
            keyStore.deleteEntry(manager.rsaKeyPairSa)
            keyStore.deleteEntry("P14CKeyAES")
            keyStore.deleteEntry("PingIDKey4New")
            KeyStoreHelper.logger.info("flow=[REMOVE_LOCAL_DATA] message=\"PingOne keyPairs deleted from keystore\"")
        } catch (ex: Exception) {
            // Only these four keystore failures are swallowed, so local preferences are still
            // cleared. Any other exception propagates and skips all clearing below.
            when (ex) {
                is KeyStoreException, is CertificateException, is IOException, is NoSuchAlgorithmException ->
                    KeyStoreHelper.logger.error("flow=[REMOVE_LOCAL_DATA] message=\"error clearing keystore entries: {}\"", ex.message)
                else -> throw ex
            }
        }

        val preferencesManagerHolder = PreferencesManager.getInstance()

        preferencesManagerHolder.clearPrefs(context)
        preferencesManagerHolder.clearLegacyPrefs(context)

        val dataManagerHolder = DataManager.instance
        val manager = dataManagerHolder.getOrCreate(context)

        // Flags are reset in memory as well as in storage, so the running process sees an
        // unpaired, untrusted device without a restart.
        manager.isApplicationPaired = false

        // clear secure preferences
        PreferencesManager.getInstance().storeEncrypted(manager.context,
                manager.applicationStatusKey, "")
        manager.isApplicationTrusted = false
        manager.firstRegion = null
        manager.region = null
        manager.lastRegion = null
        manager.gcpn = null
        PreferencesManager.getInstance().storeEncrypted(manager.context, manager.gcpnKey, null)
        manager.globalId = null
        manager.userTokenJwt = null
        manager.installedAppId = null
        manager.mobileDeviceId = null
        PreferencesManager.getInstance().storeEncrypted(manager.context, manager.mobileDeviceMarketNameKey, null)
        // Timestamps go back to 0, and their stored form is the string "0".
        manager.lastSyncTime = 0L
        PreferencesManager.getInstance().storeEncrypted(manager.context, manager.splstKey, 0L.toString())
        manager.lastUpdateTime = 0L
        SecureStorageUtils.saveSecureValue(manager.context, manager.sptKey, 0L.toString())
        manager.spk = null
        SecureStorageUtils.saveSecureValue(manager.context, manager.spkKey, null)

        manager.ecKeyPairSa = null
        SecureStorageUtils.saveSecureValue(manager.context, manager.ecKeyPairSaKey, null)
        manager.rsaKeyPairSa = null
        PreferencesManager.getInstance().storeEncrypted(manager.context, manager.rsaKeyPairSaKey, null)
        // An empty map makes authenticate report DEVICE_IS_NOT_PAIRED for every region.
        manager.storeRegionsMap(EnumMap<Region, RegionData>(Region::class.java))
        manager.jwtSa = null
        PreferencesManager.getInstance().storeEncrypted(manager.context, manager.jwtSaKey, null)

        manager.metadataHash = null
        SecureStorageUtils.saveSecureValue(manager.context, manager.mdHashKey, null)

        manager.logger.debug("message=\"cleared all local data\"")
    }

    /**
     * Sends the SDK logs to PingOne.
     *
     * @param context the application context
     * @param callback the callback to be fired on completion.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun sendLogs(context: Context, callback: PingOneSendLogsCallback) {
        PingOneApiFlows.sendLogs(context, callback)
    }

    /**
     * No longer has any effect; only logs a deprecation warning.
     * @param context the application context
     * @param secret security API key
     */
    @Deprecated("No longer used")
    @JvmStatic
    fun setSafetyNetApiKey(context: Context, secret: String) {
        // The secret is ignored. Only the warning is logged.
        PingOneApiFlows.logger.warn("flow=[API_CALL] message=\"Deprecated method call - setSafetyNetApiKey\"")
    }

    /**
     * Generates the mobile payload.
     * @param context the application context
     * @param callback a callback to handle the result.
     */
    @JvmStatic
    fun generateMobilePayload(context: Context, callback: PingOneGenerateMobilePayloadCallback) {
        // The payload is generated only after ensureTrustThen completes. Failures go to the task's
        // onError.
        PingOneApiFlows.ensureTrustThen(context, GenerateMobilePayloadTask(context, callback))
    }

    /**
     * Generates the mobile payload synchronously.
     * @param context the application context
     */
    @Deprecated("2.0.0")
    @JvmStatic
    fun generateMobilePayload(context: Context): String? {
        val sdkFlowCoordinator = SdkFlowCoordinator()
        // Runs on the calling thread and does not pass through ensureTrustThen, unlike the
        // callback variant.
        return sdkFlowCoordinator.generateMobilePayload(context)
    }

}
