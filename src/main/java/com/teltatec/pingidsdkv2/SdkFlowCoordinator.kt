package com.teltatec.pingidsdkv2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.migration.MigrationStatus
import com.teltatec.pingidsdkv2.types.NotificationProvider
import com.teltatec.pingidsdkv2.types.PairingInfo
import com.teltatec.pingonemfa.ApproveClaimAuthCodeRequest
import com.teltatec.pingonemfa.AttestationCacheCheck
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.DeviceInfo
import com.teltatec.pingonemfa.DevicePosture
import com.teltatec.pingonemfa.DevicePostureRequest
import com.teltatec.pingonemfa.FinalizePairingPostureRequest
import com.teltatec.pingonemfa.FinalizePairingRequest
import com.teltatec.pingonemfa.InvalidSecretException
import com.teltatec.pingonemfa.JwtHelper
import com.teltatec.pingonemfa.LoggerHolder
import com.teltatec.pingonemfa.MetaData
import com.teltatec.pingonemfa.MetadataUpdater
import com.teltatec.pingonemfa.MissingSecretException
import com.teltatec.pingonemfa.MobilePayload
import com.teltatec.pingonemfa.NetworkUtils
import com.teltatec.pingonemfa.Nonce
import com.teltatec.pingonemfa.NotificationTestFactory
import com.teltatec.pingonemfa.PairingRequest
import com.teltatec.pingonemfa.PingOnePostureModel
import com.teltatec.pingonemfa.PlayIntegrityHelper
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.PushTokenTestRequest
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.RegionRequestRouter
import com.teltatec.pingonemfa.RegionUtils
import com.teltatec.pingonemfa.SecretDecryptException
import com.teltatec.pingonemfa.StringChecks
import com.teltatec.pingonemfa.TestNotificationState
import com.teltatec.pingonemfa.TotpSecretStore
import com.teltatec.pingonemfa.TrustRequest
import com.teltatec.pingonemfa.TrustState
import com.teltatec.pingonemfa.UpdatePushTokenCallbackAdapter
import com.teltatec.pingonemfa.UpdatePushTokenRequest
import org.jose4j.jws.JsonWebSignature
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.Locale
import java.util.Objects
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds no instance state of its own, so instance methods pass `this` into the pairing callbacks
 * that need to continue the flow on this coordinator.
 */
class SdkFlowCoordinator {

    companion object {
        /**
         * Exposed to Java as a static field, and used by both the companion helpers and the
         * instance methods.
         */
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(SdkFlowCoordinator::class.java)

        /**
         * Runs the push self-test in a fixed order and stops at the first hard failure (SDK
         * opt-out, no token, no network), reporting overall FAIL with the array as it stands,
         * where every slot not yet reached still reads FAIL. A denied notification permission only
         * gives a WARNING and the run goes on. Test 4 is asynchronous, and slot 5 is filled later
         * by sendTestNotificationResult when the test push arrives.
         */
        @JvmStatic
        fun runNotificationTests(context: Context, region: Region, pingOneNotificationTestCallback: PingOne.PingOneTestRemoteNotificationCallback) {

            // Handed to PushTokenTestCallback together with the array and the caller's callback.
            val factory = NotificationTestFactory
            // Slot i starts as a FAIL entry for the i-th TestType, and later steps overwrite slots
            // by the fixed indices 0 to 5, so the order of TestType values decides which slot each
            // write lands in.
            var notificationTests = Array(NotificationTest.TestType.values().size) {
                NotificationTestFactory.createTest(
                    NotificationTest.TestType.values()[it],
                    NotificationTest.TestResult.FAIL
                )
            }

            //test 0 - ALLOW PUSH BY SDK
            val isAllowed = PreferencesManager.getInstance().allowNotifications(context)
            if (isAllowed) {
                notificationTests[0] = NotificationTestFactory.createTest(
                    NotificationTest.TestType.TEST_PUSH_ALLOWED_BY_SDK,
                    NotificationTest.TestResult.PASS
                )
                logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test 0 is completed successfully\"")
            } else {
                // Returns at once: no request is sent and slots 1 to 5 stay FAIL.
                pingOneNotificationTestCallback.onComplete(
                    NotificationTest.TestResult.FAIL,
                    notificationTests,
                    null
                )
                return
            }
            //test 1 - PUSH TOKEN WAS SET
            val fcmRegistrationToken =
                DataManager.instance.getOrCreate(context).fcmRegistrationToken
            // A null token ends the run here, because the server test in step 4 needs this token.
            if (fcmRegistrationToken != null) {
                notificationTests[1] = NotificationTestFactory.createTest(
                    NotificationTest.TestType.TEST_DEVICE_TOKEN_WAS_SET,
                    NotificationTest.TestResult.PASS
                )
                logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test 1 is completed successfully\"")
            } else {
                pingOneNotificationTestCallback.onComplete(
                    NotificationTest.TestResult.FAIL,
                    notificationTests,
                    null
                )
                return
            }
            //test 2 - NOTIFICATION PERMISSION GRANTED
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    notificationTests[2] = NotificationTestFactory.createTest(
                        NotificationTest.TestType.TEST_NOTIFICATIONS_PERMISSION_ENABLED,
                        NotificationTest.TestResult.PASS
                    )
                    logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test 2 is completed successfully on API>=33\"")
                } else {
                    // A denied permission is recorded as WARNING and the run continues, unlike
                    // steps 0, 1 and 3.
                    notificationTests[2] = NotificationTestFactory.createTest(
                        NotificationTest.TestType.TEST_NOTIFICATIONS_PERMISSION_ENABLED,
                        NotificationTest.TestResult.WARNING
                    )
                }
            } else {
                notificationTests[2] = NotificationTestFactory.createTest(
                    NotificationTest.TestType.TEST_NOTIFICATIONS_PERMISSION_ENABLED,
                    NotificationTest.TestResult.PASS
                )
                logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test 2 is completed successfully\"")
            }

            //test 3 - NETWORK CONNECTED
            if (NetworkUtils.isNetworkConnected(context)) {
                notificationTests[3] = NotificationTestFactory.createTest(
                    NotificationTest.TestType.TEST_NETWORK_CONNECTION,
                    NotificationTest.TestResult.PASS
                )
                logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test 3 is completed successfully\"")
            } else {
                // With no network the server call in step 4 cannot be made, so the run ends here
                // with slots 3 to 5 left as FAIL.
                pingOneNotificationTestCallback.onComplete(
                    NotificationTest.TestResult.FAIL,
                    notificationTests,
                    null
                )
                return
            }

            //test 4 - SEND PUSH TOKEN TO SERVER AND NOTIFICATION RECEIVED
            val request = PushTokenTestRequest(context, region)
            // The token is read from DataManager again rather than reusing fcmRegistrationToken
            // from step 1.
            request.pushToken = DataManager.instance.getOrCreate(context).fcmRegistrationToken

            // Must be set before the request is routed: a dry push can come in through
            // handleRemoteMessage while the run is active, and it uses these three fields to find
            // the array and the waiting callback.
            TestNotificationState.testCallback = pingOneNotificationTestCallback
            TestNotificationState.isTestRunning = true
            TestNotificationState.notificationTests = notificationTests
            val router = RegionRequestRouter.instance.getOrCreate(context)
            //Run the request to call API
            val rc = PushTokenTestCallback(notificationTests, factory, pingOneNotificationTestCallback, region)
            // PushTokenTestCallback gets the server response along with the array, the factory,
            // the caller's callback and the region.
            router.route(request, rc)
        }

        /**
         * Sends an API request to update the authentication status of a message that has been approved or denied from a mobile device
         * @param rpId rp_id of the request that invoked the authentication message
         * @param region Region associated with the request
         * @param nonce The nonce returned in an authentication message
         * @param signatureBlob Blob passed in a previous authentication request, surrounding quotes are removed
         * @param responseStatus The response status to be sent to the server
         */
        @JvmStatic
        fun sendAuthenticationStatus(
            context: Context,
            rpId: String,
            region: String,
            nonce: String,
            signatureBlob: String,
            responseStatus: String,
            pingOneAuthenticationStatusCallback: PingOne.PingOneAuthenticationStatusCallback,
        ) {
            // Region.valueOf matches enum constant names exactly and case-sensitively, and throws
            // IllegalArgumentException for any other string before a request is built.
            val regionEnum = Region.valueOf(region)

            // A blank blob is sent as null. Otherwise at most one leading and one trailing double
            // quote are removed, for example "\"abc\"" becomes "abc" and "\"abc" becomes "abc".
            val signatureBlobStripped: String? = if (StringChecks.isBlank(signatureBlob)) {
                null
            } else {
                val withoutOpeningQuote = if (signatureBlob.startsWith("\"")) signatureBlob.substring(1) else signatureBlob
                if (signatureBlob.endsWith("\"")) withoutOpeningQuote.substring(0, withoutOpeningQuote.length - 1) else withoutOpeningQuote
            }
            val approveClaimAuthCodeRequest = ApproveClaimAuthCodeRequest(
                context,
                regionEnum,
                rpId,
                nonce,
                signatureBlobStripped,
                responseStatus
            )
            val router = RegionRequestRouter.instance.getOrCreate(context)
            // AuthenticationStatusCallback gets the sent status and the parsed region along with
            // the caller's callback.
            router.route(
                approveClaimAuthCodeRequest,
                AuthenticationStatusCallback(
                    pingOneAuthenticationStatusCallback,
                    responseStatus,
                    regionEnum
                )
            )

        }

        /**
         * Stores the push token and, when the application is paired, sends it to the server
         */
        @JvmStatic
        fun setDeviceToken(context: Context, token: String, notificationProvider: NotificationProvider, pingOneSetDeviceTokenCallback: PingOne.PingOneSetDeviceTokenCallback) {
            logger.info("flow=[SET_DEVICE_TOKEN] message=\"triggered\"")
            // Returns early only when both the stored token and the stored provider equal the new
            // ones. Objects.equals treats two nulls as equal, so a change in either value goes on
            // to the paired check.
            if (Objects.equals(
                    DataManager.instance.getOrCreate(context).fcmRegistrationToken,
                    token
                ) && Objects.equals(
                    PreferencesManager.getInstance().getNotificationProvider(context),
                    notificationProvider
                )
            ) {
                logger.info("flow=[SET_DEVICE_TOKEN] message=\"token equal to stored, return\"")
                pingOneSetDeviceTokenCallback.onComplete(null)
                return
            }
            // Only a paired device has a server record to update. An unpaired device gets an
            // immediate null-error completion and no request.
            if (DataManager.instance.getOrCreate(context).isApplicationPaired) {
                logger.info("flow=[SET_DEVICE_TOKEN] message=\"update the server with the new token\"")
                val pingOneLogger = LoggerHolder(context)
                val requestPayload = UpdatePushTokenRequest(context, token, notificationProvider.name)
                val router = RegionRequestRouter.instance.getOrCreate(context)
                // The adapter wraps the caller's callback, so the outcome of the server update
                // reaches the caller through it.
                val rc = UpdatePushTokenCallbackAdapter(pingOneSetDeviceTokenCallback, pingOneLogger)
                router.route(requestPayload, rc)
            } else {
                logger.info("flow=[SET_DEVICE_TOKEN] message=\"application is not paired, store the token\"")
                pingOneSetDeviceTokenCallback.onComplete(null)
            }
        }

        /**
         * Set Boolean flag for storing if the user allow application to get push notification
         */
        @JvmStatic
        fun allowPushNotifications(context: Context, allow: Boolean) {
            logger.info("flow=[UPDATE_METADATA] message=\"method called: allowPushNotifications with value {}\"", allow)
            // An unchanged value returns without writing or starting a metadata update, so
            // repeated calls with the same value cost nothing.
            if (PreferencesManager.getInstance().allowNotifications(context) == allow) {
                return
            }
            PreferencesManager.getInstance()
                .putBooleanValue(context, "allow_notifications", allow)

            // The callback ignores the outcome, so a failed metadata update is not reported to the
            // caller of allowPushNotifications.
            updateMetadata(context,  PingOne.PingOneSDKCallback { /* do nothing */ })
        }

        /**
         * Run the metadata update flow
         *
         * @param context
         * @param pingOneSDKCallback
         */
        @JvmStatic
        fun updateMetadata(context: Context, pingOneSDKCallback: PingOne.PingOneSDKCallback) {
            logger.info("flow=[UPDATE_METADATA] message=\"start flow of update metadata\"")
            val manager = DataManager.instance.getOrCreate(context)
            // An unpaired device completes with no error and sends nothing.
            if (manager.isApplicationPaired) {
                val metaData = MetaData(context)

                //hash payload
                try {
                    // The metadata JSON is hashed and the digest turned into lowercase hex, two
                    // digits per byte: byte -1 becomes 255 and "ff", byte 10 becomes "0a" through
                    // the leading-zero branch. A 32-byte digest gives 64 characters.
                    val jsonObjectString = metaData.toJsonString()
                    val messageBytes = jsonObjectString.toByteArray(StandardCharsets.UTF_8)
                    val md = MessageDigest.getInstance("SHA256")
                    val digest = md.digest(messageBytes)
                    val hexBuilder = StringBuilder()
                    for (b in digest) {
                        // The mask undoes Kotlin's signed Byte, so -1 becomes 255 and not -1.
                        val value = b.toInt() and 0xFF // Convert byte to integer, considering unsigned
                        if (value < 16) {
                            hexBuilder.append("0").append(Integer.toHexString(value)) // Append leading zero for single digit
                        } else {
                            hexBuilder.append(Integer.toHexString(value))
                        }
                    }
                    val payloadHash = hexBuilder.toString()
                    // The same hash goes into both the constructor and requestMetadataUpdate, and
                    // MetadataUpdater then finishes the flow through the caller's callback.
                    val metadataUpdater = MetadataUpdater(context, payloadHash)
                    metadataUpdater.requestMetadataUpdate(payloadHash, pingOneSDKCallback)
                } catch (e: NoSuchAlgorithmException) {
                    logger.error("flow=[UPDATE_METADATA] message=\"error calculating hash\"", e)
                    pingOneSDKCallback.onComplete(null)
                }
            } else {
                logger.info("flow=[UPDATE_METADATA] message=\"device is not paired, end flow\"")
                pingOneSDKCallback.onComplete(null)
            }
        }

        /**
         * Finishes a test started by runNotificationTests, and is called from handleRemoteMessage
         * when a dry or test push arrives while isTestRunning is true. Slot 5 is built directly as
         * PASS, the stored array goes to the stored callback with overall PASS, and the running
         * flag is then cleared.
         */
        @JvmStatic
        fun sendTestNotificationResult() {
            val notificationTests = TestNotificationState.notificationTests
            //test 5 - TEST NOTIFICATION RECEIVED
            val type = NotificationTest.TestType.TEST_RECEIVED_NOTIFICATION_INFO
            val result = NotificationTest.TestResult.PASS
            val test = NotificationTest()
            test.name = type.testName
            test.description = type.testDescription
            test.result = result
            test.resultsInfo = type.resultsInfo
            notificationTests[5] = test
            logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test push received successfully\"")
            //Report the finished test run to the waiting callback
            TestNotificationState.testCallback?.onComplete(
                result,
                notificationTests,
                null
            )
            TestNotificationState.isTestRunning = false
        }

        @JvmStatic
        fun establishTrust(context: Context, pingOneSDKCallback: PingOne.PingOneSDKCallback) {
            // The guards run in order: already trusted, pending migration, request already
            // running, and no region. Each guard ends the call with a completion and sends no
            // request, and only the missing region is reported as an error.
            val manager = DataManager.instance.getOrCreate(context)
            if (manager.isApplicationTrusted) {
                logger.debug("flow=[CHECK_TRUST] message=\"trust already established\"")
                pingOneSDKCallback.onComplete(null)
                return
            }
            // A device_id in the older "pingidsdk.prefs" file marks a device that still has to
            // migrate, and trust then comes from the devices response later.
            val deviceId =
                context.getSharedPreferences("pingidsdk.prefs", Context.MODE_PRIVATE).getString("device_id", null)
            if (deviceId != null) { // Migration and update register case
                logger.debug("flow=[ESTABLISH_TRUST] message=\"migration expected, trust will be retrieved in devices response afterwards\"")
                pingOneSDKCallback.onComplete(null)
                return
            }
            if (TrustState.isTrustInProgress) {
                logger.debug("flow=[ESTABLISH_TRUST] message=\"trust request already running\"")
                pingOneSDKCallback.onComplete(null)
                return
            }
            val region = manager.firstRegion
            if (region == null) {
                logger.error("flow=[ESTABLISH_TRUST], message=\"no region is set, abort flow\"")
                val errorType = PingOneSDKErrorType.CONFIGURE_ERROR
                pingOneSDKCallback.onComplete(PingOneSDKError(errorType.errorCode, errorType.errorMessage))
                return
            }
            // Set before routing so a second call made while this request runs takes the
            // in-progress branch above. TrustResponseCallback gets the context, region and caller
            // callback for the response.
            TrustState.isTrustInProgress = true
            val request = TrustRequest(context)
            // The host code follows the Region enum's declaration order, for example ordinal 1
            // gives "EU". Any ordinal above 3 throws NoWhenBranchMatchedException.
            val regionHost: String = when (region.ordinal) {
                0 -> {
                    "NA"
                }

                1 -> {
                    "EU"
                }

                2 -> {
                    "CA"
                }

                3 -> {
                    "AU"
                }

                else -> throw NoWhenBranchMatchedException()
            }
            request.region = regionHost
            val router = RegionRequestRouter.instance.getOrCreate(context)
            val rc = TrustResponseCallback(context, region, pingOneSDKCallback)
            router.route(request, rc)
        }
    }

    /**
     * Takes one of three paths. A message whose data has "PingOne" plus "pingidsdk" set to true
     * runs migration first. A message with only "PingOne" passes that value on. Anything else
     * passes null, which handleRemoteMessage reports as an unrecognized notification.
     */
    fun handleFcmMessage(
        context: Context?,
        remoteMessage: RemoteMessage?,
        pingOneNotificationCallback: PingOne.PingOneNotificationCallback,
    ) {
        logger.info("flow=[PUSH_RECEIVED] message=\"FCM RemoteMessage received\"")
        // toBoolean is true only for "true" in any letter case, so any other "pingidsdk" value
        // uses the plain PingOne path.
        val pushMessageText: String? =
            if (remoteMessage != null && remoteMessage.data.containsKey("PingOne") && remoteMessage.data.containsKey(
                    "pingidsdk"
                )
                && remoteMessage.data["pingidsdk"]!!.toBoolean()
            ) {
                logger.info("flow=[PUSH_RECEIVED] message=\"FCM V1 migration RemoteMessage received\"")
                // Needs a non-null context, and `!!` throws otherwise. The message is handled
                // inside migrate's completion whatever the status or error, so the push is still
                // delivered when migration fails.
                PingOneApiFlows.migrate(
                    context!!
                ) { migrationStatus: MigrationStatus?, pairingInfo: PairingInfo?, pingOneSDKError: PingOneSDKError? ->
                    logger.info(
                        "flow=[CONVERGENCE] message=\"migration process ended with status {}, proceed to remote message handling\"",
                        migrationStatus.toString()
                    )
                    handleRemoteMessage(
                        context,
                        remoteMessage.data["PingOne"],
                        pingOneNotificationCallback
                    )
                }
                // The early return is needed because the message is handled inside the migration
                // callback, and falling through would handle it a second time.
                return
            } else if (remoteMessage != null && remoteMessage.data.containsKey("PingOne")) {
                logger.info("flow=[PUSH_RECEIVED] message=\"keyword found. RemoteMessage was sent from PingOne\"")
                remoteMessage.data["PingOne"]
            } else {
                null
            }
        handleRemoteMessage(context, pushMessageText, pingOneNotificationCallback)
    }

    /**
     * Turns the "PingOne" value into a NotificationObject. A signed JWT is verified against its
     * region, and an unsigned value is Base64-decoded and accepted only as a dry push. The result
     * goes to the callback as (object, null) for authentication, cancel_auth and dry types, and as
     * (null, null) when the message is ignored or fails.
     */
    fun handleRemoteMessage(
        context: Context?,
        messageDataJwt: String?,
        pingOneNotificationCallback: PingOne.PingOneNotificationCallback,
    ) {
        // A null value means no PingOne data was found, and it is the only case in this method
        // reported with an error object.
        if (messageDataJwt == null) {
            logger.info("flow=[PUSH_RECEIVED] message=\"message data encoded: is null\"")
            val errorType = PingOneSDKErrorType.UNRECOGNIZED_REMOTE_NOTIFICATION
            pingOneNotificationCallback.onComplete(null, PingOneSDKError(errorType.errorCode, errorType.errorMessage))
        } else {
            logger.info("flow=[PUSH_RECEIVED] message=\"message data encoded: {}\"", messageDataJwt)
            try {
                val messageDataJson: String
                // Without a context the JWT cannot be verified, so the message is dropped with no
                // error.
                if (context == null) {
                    logger.warn("flow=[PUSH_RECEIVED] message=\"Deprecated method usage, can't verify JWT\"")
                    pingOneNotificationCallback.onComplete(null, null)
                    return
                }
                // Signed means exactly three dot-separated parts after trailing empty parts are
                // dropped: "a.b.c" gives 3 and counts as signed, "a.b." gives ["a","b"] and counts
                // as unsigned, and plain Base64 without dots gives 1.
                val isSigned = messageDataJwt.split(".").dropLastWhile { it.isEmpty() }.size == 3
                if (isSigned) { // JWT is signed
                    val region = RegionUtils.parseRegionFromToken(messageDataJwt)
                    // The region read from the token picks the verification context. Failures
                    // leave this block through the catches below.
                    messageDataJson = JwtHelper.verifyJwt(context, messageDataJwt, region)
                    logger.info("flow=[CHECK_ATTESTATION] message=\"checking attestation as a result of received push\"")
                    // Starts an attestation refresh that runs on its own. Handling of the push
                    // does not wait for it.
                    checkAttestation(context, region)
                } else { // DRY remote message is not signed
                    logger.info("flow=[PUSH_RECEIVED] message=\"DRY push type is not signed, can't verify JWT\"")
                    messageDataJson = String(Base64.decode(messageDataJwt, Base64.DEFAULT))
                }
                logger.info("flow=[PUSH_RECEIVED] message=\"received data {}\"", messageDataJson)
                val notificationObject = NotificationObject(messageDataJson)
                // Locale.ENGLISH keeps lowercasing from depending on the device locale, for
                // example the Turkish dotless i.
                val pushType = notificationObject.pushType.lowercase(Locale.ENGLISH)
                // An unverified message is trusted only as a dry push, and any other type is
                // dropped.
                if (!isSigned && pushType != "dry") {
                    logger.warn("flow=[PUSH_RECEIVED] message=\"unsigned remote message is not of DRY type, ignored\"")
                    pingOneNotificationCallback.onComplete(null, null)
                    return
                }
                when (pushType) {
                    "extra_verification" -> {
                        logger.info("flow=[PUSH_RECEIVED] message=\"received remote message is of extra verification type\"")
                        // Extra verification is approved silently. The app is notified with (null,
                        // null) at once, without waiting for the approval result, which is only
                        // logged.
                        notificationObject.approve(context, "extra_verification", null) { error ->
                            logger.info("flow=[PUSH_RECEIVED] message=\"extra verification silent approval sent\"")
                            if (error != null) {
                                logger.warn("flow=[PUSH_RECEIVED] message=\"{}\"", error.message)
                            }
                        }
                        pingOneNotificationCallback.onComplete(null, null)
                    }
                    "authentication", "cancel_auth" -> {
                        pingOneNotificationCallback.onComplete(notificationObject, null)
                    }
                    "dry" -> {
                        // A dry push completes a running notification self-test before the app
                        // gets the object.
                        if (TestNotificationState.isTestRunning) {
                            sendTestNotificationResult()
                        }
                        pingOneNotificationCallback.onComplete(notificationObject, null)
                    }
                    else -> {
                        pingOneNotificationCallback.onComplete(null, null)
                    }
                }
            } catch (invalidKeySpecException: InvalidKeySpecException) {
                logger.error("flow=[PUSH_RECEIVED] message=\"unable to verify JWT signature\"", invalidKeySpecException)
                pingOneNotificationCallback.onComplete(null, null)
            } catch (noSuchAlgorithmException: NoSuchAlgorithmException) {
                logger.error("flow=[PUSH_RECEIVED] message=\"unable to verify JWT signature\"", noSuchAlgorithmException)
                pingOneNotificationCallback.onComplete(null, null)
            } catch (invalidJwtException: org.jose4j.jwt.consumer.InvalidJwtException) {
                logger.error("flow=[PUSH_RECEIVED] message=\"invalid JWT\"", invalidJwtException)
                val messageDataJson: String? = JwtHelper.extractJwtPayload(messageDataJwt)
                logger.info(messageDataJson)
                val notificationObject = NotificationObject(messageDataJson!!)
                if (notificationObject.isTest) {
                    //Dry push
                    if (TestNotificationState.isTestRunning) {
                        sendTestNotificationResult()
                    }
                    pingOneNotificationCallback.onComplete(notificationObject, null)
                } else {
                    pingOneNotificationCallback.onComplete(null, null)
                }
            } catch (s: StringIndexOutOfBoundsException){
                logger.error("flow=[PUSH_RECEIVED] message=\"invalid JWT\"", s)
                val messageDataJson: String? = String(Base64.decode(messageDataJwt, Base64.DEFAULT))
                logger.info(messageDataJson)
                val notificationObject = NotificationObject(messageDataJson!!)
                if (notificationObject.isTest) {
                    //Dry push
                    if (TestNotificationState.isTestRunning) {
                        sendTestNotificationResult()
                    }
                    pingOneNotificationCallback.onComplete(notificationObject, null)
                } else {
                    pingOneNotificationCallback.onComplete(null, null)
                }
            }
        }
    }

    /**
     * Collects Play Integrity posture before pairing only when the region's data exists, is active
     * and its server attestation cache has expired. In every other case the pairing request is
     * sent directly.
     */
    fun pair(context: Context, pairingKey: String?,
             pingOneSDKPairingCallback: PingOne.PingOneSDKPairingCallback,
    ) {
        // The pairing callback is a PingOneSDKCallback, so the posture path can pass it on as that
        // type.
        val pingOneSDKCallback: PingOne.PingOneSDKCallback = pingOneSDKPairingCallback
        //Check region
        val region = DeviceInfo.regionForCode(pairingKey)
        logger.info("flow=[PAIRING_FLOW] message=\"Start pairing\" region={}", region.name)
        val fcmToken =
            DataManager.instance.getOrCreate(context).fcmRegistrationToken
        // A missing push token does not stop pairing, and the device pairs without push.
        if (fcmToken == null) {
            logger.info("flow=[PAIRING_FLOW] message=\"No push token found. Pushless pairing\"")
        }
        val regionData = DataManager.instance.getOrCreate(context).regionsMap[region]
        if (regionData != null && regionData.isRegionActive && AttestationCacheCheck.isServerCacheExpired(context, region)) {
            // While another integrity request holds the throttle mutex, pairing goes ahead at once
            // without posture rather than waiting for the lock.
            if (PlayIntegrityHelper.getInstance(context).throttleMutex.isLocked) {
                logger.warn("flow=[PAIRING_FLOW] message=\"integrity request already triggered by another process, put pairing request in queue\"")
                sendPairingRequest(context, pairingKey, region, pingOneSDKPairingCallback)
            } else {
                // The posture request and the pairing request are sent from inside this callback
                // once Play Integrity returns.
                PlayIntegrityHelper.getInstance(context).checkPosture { devicePosture: DevicePosture, nonce: Nonce ->
                    pairWithPosture(context,
                        region, pairingKey, pingOneSDKCallback, devicePosture, nonce
                    )
                }
            }
        } else {
            sendPairingRequest(context, pairingKey, region, pingOneSDKPairingCallback)
        }
    }

    /**
     * Sends a pairing request to the server
     *
     * @param context the application context
     * @param pairingKey the pairing key
     * @param region region resolved from the pairing key
     * @param pingOneSDKCallback a callback to be invoked upon pairing completion
     */
    fun sendPairingRequest(
        context: Context, pairingKey: String?,
        region: Region, pingOneSDKCallback: PingOne.PingOneSDKCallback,
    ) {
        //Send the rest of the pairing flow
        val router = RegionRequestRouter.instance.getOrCreate(context)
        //Create request
        val request = PairingRequest(context, pairingKey!!)

        //Run the request to call API
        val rc = PairingResponseCallback(this, context, region, pingOneSDKCallback)
        // `pairingKey!!` throws if the key is null. PairingResponseCallback gets this coordinator,
        // the region and the caller's callback so the response can continue the flow.
        router.route(request, rc)
    }

    /**
     * Routes the posture report, then sends the pairing request right away without waiting for the
     * posture response, so the two requests are in flight together. The nonce must be non-null,
     * and its nonce, random and jti values fill the request.
     */
    fun pairWithPosture(context: Context, region: Region, pairingKey: String?,
                        pingOneSDKCallback: PingOne.PingOneSDKCallback,
                        devicePosture: DevicePosture?, nonce: Nonce?,
    ) {
        val request = DevicePostureRequest(context, region)
        request.posture = devicePosture
        request.nonce = nonce!!.nonce
        request.setRandom(nonce.random)
        request.setRequestId(nonce.jti)

        //Run the request to call API
        val rc = AttestationCacheCallback(region, context)
        // AttestationCacheCallback gets the region and context for the posture response.
        RegionRequestRouter.instance.getOrCreate(context).route(request, rc)
        sendPairingRequest(context, pairingKey, region, pingOneSDKCallback)
    }

    /**
     * Finalizes the pairing of the device with the server.
     *
     * @param context the application context
     * @param pairingId device pairing id
     * @param region region the paired device was initiated on.
     * @param devicePostureModel nullable remote attestation fields payload
     * @param nonceResponse nullable Nonce object from IDP
     * @param pingOneSDKCallback a callback to be invoked upon pairing completion
     */
    fun finalizePairing(context: Context, pairingId: String, region: Region,
                        devicePostureModel: PingOnePostureModel?, nonceResponse: Nonce?,
                        pingOneSDKCallback: PingOne.PingOneSDKCallback,
    ) {
        // Builds the finalize request with the current TOTP time-window code and an optional
        // posture model.
        logger.info("flow=[PAIRING_FLOW] message=\"Start finalize pairing\" region={} pairingId={}",
            region.name, pairingId
        )
        // A secret error does not stop the flow. The request is still sent with a null time
        // window, and the error goes to PairingFinalizeCallback to handle.
        var pingOneSDKError: PingOneSDKError? = null
        var timeWindow: String? = null
        try {
            val passcode = TotpSecretStore.currentTimeWindow(context)
            // A null store or window leaves timeWindow null with no error recorded.
            timeWindow = passcode?.windowFor(System.currentTimeMillis())?.code
        } catch (eMissing: MissingSecretException) {
            logger.info(eMissing.message)
            // secret does not exist
            val errorType = PingOneSDKErrorType.INTERNAL_ERROR
            pingOneSDKError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            pingOneSDKError.userInfo["InternalErrorCode"] = "30006"
        } catch (decryptException: SecretDecryptException) {
            logger.info(decryptException.message)
            // secret can't be decrypted
            val errorType = PingOneSDKErrorType.INTERNAL_ERROR
            pingOneSDKError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            pingOneSDKError.userInfo["InternalErrorCode"] = "30008"
        } catch (invalidSecretException: InvalidSecretException) {
            logger.info(invalidSecretException.message)
            // OTP was not calculated properly
            val errorType = PingOneSDKErrorType.INTERNAL_ERROR
            pingOneSDKError = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            pingOneSDKError.userInfo["InternalErrorCode"] = "30007"
        }
        // Posture is sent only when a model is given. Random and jti are added only when a nonce
        // is present too, so a posture request can go out without them.
        val request = if(devicePostureModel == null) {
            FinalizePairingRequest(context, region, pairingId, timeWindow)
        } else {
            val devicePostureRequest = FinalizePairingPostureRequest(context, region, pairingId, timeWindow, devicePostureModel)
            if (nonceResponse != null) {
                devicePostureRequest.setRandom(nonceResponse.random)
                devicePostureRequest.setRequestId(nonceResponse.jti)
            }
            devicePostureRequest
        }

        //Run the request to call API
        val rc = PairingFinalizeCallback(
            this, context, region, pingOneSDKCallback, pingOneSDKError
        )
        // PairingFinalizeCallback gets this coordinator and any secret error recorded above.
        val services = RegionRequestRouter.instance.getOrCreate(context)
        services.route(request, rc)
    }

    /**
     * Has three outcomes. An unpaired device only logs. A paired device with an expired server
     * cache starts Play Integrity and reports the result through updatePosture. In all other cases
     * the final "preconditions not met" line is logged. A null region is accepted and passed on.
     */
    fun checkAttestation(context: Context, region: Region?) {
        if(!DataManager.instance.getOrCreate(context).isApplicationPaired) {
            AttestationCacheCheck.logger.info("flow=[CHECK_ATTESTATION] message=\"device not paired\"")
        } else if(AttestationCacheCheck.isServerCacheExpired(context, region)) {
            logger.info("flow=[CHECK_ATTESTATION] message=\"triggering Play Integrity request\"")
            PlayIntegrityHelper.getInstance(context).checkPosture { devicePosture: DevicePosture, nonce: Nonce ->
                updatePosture(context, region, devicePosture, nonce)
            }
            // The return keeps the "preconditions not met" line for the cases where no request was
            // started; the unpaired branch logs both lines.
            return
        }

        logger.info("flow=[CHECK_ATTESTATION] message=\"triggering preconditions not met\"")
    }

    /**
     * Does the posture half of pairWithPosture without pairing. The nonce must be non-null, and
     * its nonce, random and jti values are copied into the request.
     */
    fun updatePosture(context: Context, region: Region?, posture: DevicePosture?, nonce: Nonce?) {
        val request = DevicePostureRequest(context, region)
        request.posture = posture
        request.nonce = nonce!!.nonce
        request.setRandom(nonce.random)
        request.setRequestId(nonce.jti)
        val rc = AttestationCacheCallback(region, context)
        RegionRequestRouter.instance.getOrCreate(context).route(request, rc)
    }

    /**
     * Returns a compact JWT of the mobile payload: an unsigned one when no signing key is stored,
     * a keystore-signed one otherwise, and null when the device is untrusted or jose4j fails.
     */
    fun generateMobilePayload(context: Context): String? {
        logger.info("flow=[GENERATE_MOBILE_PAYLOAD] message=\"Generate Mobile Payload called\"")
        val jwtToken: String
        val manager = DataManager.instance.getOrCreate(context)
        // An untrusted device gets null before any attestation check starts.
        if(!manager.isApplicationTrusted) {
            logger.warn("flow=[GENERATE_MOBILE_PAYLOAD] message=\"device is not trusted, payload cannot be generated\"")
            return null
        }
        // Runs without waiting, so the payload built below does not include a posture refreshed by
        // this call.
        checkAttestation(context, null)
        try {
            val mobilePayload = MobilePayload(context)
            // toJsonString is called twice, once for the log and once for the payload below.
            logger.debug("flow=[GENERATE_MOBILE_PAYLOAD] message=\"Generate Mobile Payload executed\" mobilePayload=\"{}\"", mobilePayload.toJsonString())
            val payload = mobilePayload.toJsonString()
            if (manager.spk == null) {
                // Without a signing key the payload is returned as an unsecured JWT
                JwtHelper.getLogger().debug("flow=[CREATE_JWT] message=\"Device is not trusted, unable to sign payload\"")
                // Records "ES256" as the signing algorithm both in memory and in encrypted
                // preferences before the unsigned token is built.
                manager.jwtSa = "ES256"
                PreferencesManager.getInstance().storeEncrypted(manager.context, manager.jwtSaKey, "ES256")
                val jws = JsonWebSignature()
                jws.setHeader("typ", "JWT")
                jws.setAlgorithmHeaderValue("none")
                // jose4j rejects the "none" algorithm under its default constraints, so they are
                // lifted here for serialization to succeed.
                jws.setAlgorithmConstraints(org.jose4j.jwa.AlgorithmConstraints.NO_CONSTRAINTS)
                jws.setPayload(payload)
                jwtToken = jws.getCompactSerialization()
            } else {
                // Signs with the keystore key named by signingKeyId.
                jwtToken = JwtHelper.signWithKeystoreKey(
                    context, payload, manager.signingKeyId, null
                )
            }
            return jwtToken
        } catch (e: org.jose4j.lang.JoseException) {
            logger.error("flow=[GENERATE_MOBILE_PAYLOAD] message=\"Error creating mobile payload\"", e)
        }
        return null
    }

}
