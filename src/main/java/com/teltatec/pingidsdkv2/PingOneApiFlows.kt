/*
 * Backs the public SDK calls: each one logs the call, refuses overlapping or conflicting work
 * through TrustState flags, then hands off to SdkFlowCoordinator, MigrationManager or LogSender
 * and routes the result back to the app's callback. The flags act as process-wide locks, and pair
 * and migrate refuse to start while the other runs. sendLogs, migrate and testRemoteNotification
 * clear their own flag in a completion method here. configure pins the first region and
 * establishes trust. pair sets its flag and runs PairingFlow only after trust succeeds through
 * ensureTrustThen. Device token results are stored only when the coordinator reports no errors.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingidsdkv2.NotificationTest.TestResult
import com.teltatec.pingidsdkv2.PingOne.PingOneMigrationStatusCallback
import com.teltatec.pingidsdkv2.PingOne.PingOneSDKCallback
import com.teltatec.pingidsdkv2.PingOne.PingOneSDKPairingCallback
import com.teltatec.pingidsdkv2.PingOne.PingOneSendLogsCallback
import com.teltatec.pingidsdkv2.PingOne.PingOneSetDeviceTokenCallback
import com.teltatec.pingidsdkv2.PingOne.PingOneTestRemoteNotificationCallback
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.migration.MigrationStatus
import com.teltatec.pingidsdkv2.types.NotificationProvider
import com.teltatec.pingidsdkv2.types.PairingInfo
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.LogSender
import com.teltatec.pingonemfa.MigrationManager
import com.teltatec.pingonemfa.OperationListener
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.TrustState
import java.io.IOException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object PingOneApiFlows {
    val logger: Logger = LoggerFactory.getLogger(PingOneApiFlows::class.java)

    // ─── Establishes trust, then hands the result to the listener ───
    fun ensureTrustThen(context: Context, listener: OperationListener) {
        // A fresh coordinator is created for each call and handed to the listener only when trust
        // succeeds; on failure the listener gets the error and never sees a coordinator.
        val coordinator = SdkFlowCoordinator()
        logger.info("flow=[API_CALL] message=\"called {}\"", listener.name)
        SdkFlowCoordinator.establishTrust(context) { error ->
            if (error != null) {
                listener.onError(error)
            } else {
                listener.onSuccess(coordinator)
            }
        }
    }

    fun configure(
        context: Context,
        pingOneGeo: PingOneGeo,
        callback: PingOneSDKCallback
    ) {
        // Region.valueOf throws IllegalArgumentException when no Region constant has the same name
        // as the geo, so the two enums must match by name.
        val geo:Region = Region.valueOf(pingOneGeo.name)
        logger.info("flow=[API_CALL] message=\"configure called with parameter {}\"", geo.name)

        // While trust is being established, a second configure reports success without doing
        // anything, so the caller cannot tell it apart from a finished configure.
        if (TrustState.isTrustInProgress) {
            logger.warn("flow=[API_CALL] message=\" configure API called while running\"")
            callback.onComplete(null)
            return
        }
        val dataManager:DataManager = DataManager.instance.getOrCreate(context)
        // Once a first region is stored, only that region is accepted: with A stored, configure(B)
        // fails with CANNOT_UPDATE_GEO while configure(A) goes on and re-establishes trust; with
        // none stored, any geo is accepted and becomes the first region.
        if (dataManager.firstRegion != null && dataManager.firstRegion !== geo) {
            logger.debug(
                "flow=[API_CALL] message=\"configure called with parameter {}. \"",
                geo.name)

            callback.onComplete(
                PingOneSDKError(
                    PingOneSDKErrorType.CANNOT_UPDATE_GEO.errorCode,
                    PingOneSDKErrorType.CANNOT_UPDATE_GEO.errorMessage
                )
            )
            return
        }

        // The first region is saved before trust is attempted, so it stays pinned even if
        // establishTrust then fails.
        dataManager.firstRegion = geo
        PreferencesManager.getInstance()
            .storeEncrypted(dataManager.context, dataManager.firstRegionKey, geo.name)
        SdkFlowCoordinator.establishTrust(context, PingOneSDKCallback { error ->
            if (error != null) {
                logger.error("flow=[API_CALL] message=\"trust was not established\" error=\"{}\"", error.message)
                callback.onComplete(error)
                return@PingOneSDKCallback
            }
            logger.info("flow=[API_CALL] message=\"trust established\"")
            callback.onComplete(null)
        })
    }

    fun pair(context: Context, pairingKey: String, callback: PingOneSDKCallback) {
        logger.info("flow=[API_CALL] message=\"pairing\"")

        // Pairing refuses to start while another pairing or a migration runs; each refusal uses
        // the two-argument onComplete for pairing callbacks, as PairingResponseCallback does.
        if (TrustState.isPairingInProgress) {
            logger.warn("flow=[API_CALL] message=\"pairing called while running\"")
            val error:PingOneSDKError = PingOneSDKError(
                PingOneSDKErrorType.PAIRING_ALREADY_RUNNING.errorCode,
                PingOneSDKErrorType.PAIRING_ALREADY_RUNNING.errorMessage
            )
            if (callback is PingOneSDKPairingCallback) {
                callback.onComplete(null, error)
            } else {
                callback.onComplete(error)
            }
            return
        }

        if (TrustState.isMigrationInProgress) {
            logger.warn("flow=[API_CALL] message=\"pairing called while migration was running\"")
            val error:PingOneSDKError = PingOneSDKError(
                PingOneSDKErrorType.MIGRATION_ALREADY_RUNNING.errorCode,
                PingOneSDKErrorType.MIGRATION_ALREADY_RUNNING.errorMessage
            )
            if (callback is PingOneSDKPairingCallback) {
                callback.onComplete(null, error)
            } else {
                callback.onComplete(error)
            }

            return

        }
        // The flag is set before trust begins, so a pair call that arrives during the trust round
        // trip hits the check above.
        TrustState.isPairingInProgress  = true

        ensureTrustThen(context, PairingFlow(context, pairingKey, callback))
    }

    @Throws(IOException::class)
    fun sendLogs(context: Context, callback: PingOneSendLogsCallback) {
       logger.info("flow=[API_CALL] message=\"sendLogs\"")
        // A call made while logs are being sent is answered with INTERNAL_ERROR and leaves the flag alone.
        if (TrustState.isSendLogsInProgress) {
            logger.warn("flow=[API_CALL] message=\"sendLogs called while running\"")
            callback.onComplete(null, PingOneSDKError(PingOneSDKErrorType.INTERNAL_ERROR.errorCode, PingOneSDKErrorType.INTERNAL_ERROR.errorMessage))
            return
        }
        TrustState.isSendLogsInProgress = true // Set the flag to indicate send logs is in progress
        SdkFlowCoordinator.logger.info("flow=[SEND_LOGS] message=\"send logs API is called\"")
        // If LogSender throws synchronously, the flag is reset and the exception rethrown;
        // otherwise onSendLogsComplete would never run and every later sendLogs would be refused.
        try {
            LogSender(context).sendLogs { result, error ->  onSendLogsComplete(callback, result, error) }
        } catch (e: Exception) {
            TrustState.isSendLogsInProgress = false // a call that throws leaves no flag behind
            throw e
        }
    }

    internal fun  onSendLogsComplete(callback: PingOneSendLogsCallback, result: String?, error: PingOneSDKError?) {
        // The flag is cleared before the callback, so the callback may itself start another
        // sendLogs.
        TrustState.isSendLogsInProgress  = false // Set the flag to indicate send logs is no longer in progress
        callback.onComplete(result, error)
    }

    fun setDeviceToken(
        context: Context,
        token: String,
        provider: NotificationProvider?,
        callback: PingOneSetDeviceTokenCallback
    ) {
        logger.info("flow=[API_CALL] message=\"setDeviceToken\"")
        // Example: a null provider becomes FCM, and that is also the name onDeviceTokenStored
        // saves as notification_provider.
        var notificationProvider = provider
        if (notificationProvider == null) {
            logger.info("flow=[API_CALL] message=\"setDeviceToken called with no provider. Set to FCM(default)\"")
            notificationProvider = NotificationProvider.FCM // Default to FCM if no provider is specified
        }
        SdkFlowCoordinator.setDeviceToken(context, token, notificationProvider, { errors -> onDeviceTokenStored(context, token, notificationProvider, callback, errors) })
    }

    internal fun onDeviceTokenStored(context: Context, token: String?, provider: NotificationProvider?, callback: PingOneSetDeviceTokenCallback, error: Array<PingOneSDKError>?) {
        // Token and provider are stored only when the coordinator returns no errors; the callback
        // gets the error array either way, with null meaning success.
        if (error == null) {
            logger.info("flow=[SET_DEVICE_TOKEN] message=\"successfully completed the flow, storing token\"")
            val dataManager = DataManager.instance.getOrCreate(context)

            // Save token in DataManager and PreferencesManager
            dataManager.fcmRegistrationToken = token
            PreferencesManager.getInstance()
                .storeEncrypted(dataManager.context, dataManager.fcmRegistrationTokenKey, token)
            if(provider != null) {
                PreferencesManager.getInstance()
                    .storeEncrypted(context, "notification_provider", provider.name)
            }
        }
        callback.onComplete(error)
    }

    fun migrate(context: Context, callback: PingOneMigrationStatusCallback) {
        logger.info("flow=[API_CALL] message=\"convergence\"")
        // Migration is refused during another migration or during pairing; both refusals report
        // IN_PROGRESS with the matching error and no pairing info.
        if (TrustState.isMigrationInProgress) {
            logger.warn("flow=[API_CALL] message=\"migration called while running\"")
            val error:PingOneSDKError = PingOneSDKError(
                PingOneSDKErrorType.MIGRATION_ALREADY_RUNNING.errorCode,
                PingOneSDKErrorType.MIGRATION_ALREADY_RUNNING.errorMessage
            )
            callback.onComplete(MigrationStatus.IN_PROGRESS, null, error)
            return
        }
        if (TrustState.isPairingInProgress) {
            logger.warn("flow=[API_CALL] message=\"migration called while pairing is running\"")
            val error:PingOneSDKError = PingOneSDKError(
                PingOneSDKErrorType.PAIRING_ALREADY_RUNNING.errorCode,
                PingOneSDKErrorType.PAIRING_ALREADY_RUNNING.errorMessage
            )
           callback.onComplete(MigrationStatus.IN_PROGRESS, null, error)
            return
        }
        // The flag is set before runMigration; PairingResponseCallback reads it to decide whether
        // to write migrated trust and paired state.
        TrustState.isMigrationInProgress  = true
        logger.info("flow=[CONVERGENCE] message=\"start migration process\"")
         val migrationManager = MigrationManager()
        migrationManager.runMigration(
            context,
            PingOneMigrationStatusCallback { status, pairingInfo, error ->
                onMigrationComplete(
                    callback,
                    status,
                    pairingInfo,
                    error
                )
            })
    }

    internal fun onMigrationComplete(callback: PingOneMigrationStatusCallback, status: MigrationStatus?, pairingInfo: PairingInfo?, error: PingOneSDKError?) {
        // The callback runs before the flag is cleared, so a migrate started from inside the
        // callback is still refused with MIGRATION_ALREADY_RUNNING.
        callback.onComplete(status, pairingInfo, error)
        TrustState.isMigrationInProgress  = false
    }

    fun testRemoteNotification(context: Context, pingOneGeo: PingOneGeo, callback: PingOneTestRemoteNotificationCallback) {
        val geo:Region = Region.valueOf(pingOneGeo.name)
        logger.info("flow=[API_CALL] message=\"testRemoteNotification called on region {}\"", geo)

        val dataManager = DataManager.instance.getOrCreate(context)
        val provisionData = dataManager.regionsMap[geo]
        // Paired means active region data exists for this geo, as PairingResponseCallback stores
        // on PENDING_ACK; this check comes before the running check, so an unpaired geo is
        // reported even while a test runs.
        if (provisionData == null || !provisionData.isRegionActive) {
            logger.warn("flow=[API_CALL] message=\"testRemoteNotification: device is unpaired, no tests triggered\"")
            callback.onComplete(
                TestResult.FAIL,
                null,
                PingOneSDKError(
                    PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED.errorCode,
                    PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED.errorMessage
                )
            )
            return
        }
        if (TrustState.isTestRemoteNotificationInProgress) {
            logger.warn("flow=[API_CALL] message=\"testRemoteNotification called while running\"")
            callback.onComplete(
                TestResult.FAIL,
                null,
                PingOneSDKError(
                    PingOneSDKErrorType.TEST_REMOTE_NOTIFICATION_ALREADY_RUNNING.errorCode,
                    PingOneSDKErrorType.TEST_REMOTE_NOTIFICATION_ALREADY_RUNNING.errorMessage
                )
            )
            return
        }
        TrustState.isTestRemoteNotificationInProgress = true
        logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"start testRemoteNotification\"")
        SdkFlowCoordinator.runNotificationTests(context, geo) { result, tests, error ->
            onRemoteTestComplete(callback, result, tests, error)
        }
    }

    internal fun onRemoteTestComplete(callback: PingOneTestRemoteNotificationCallback, result: TestResult?, tests: Array<NotificationTest>?, error: PingOneSDKError?) {
        // A completion that arrives after the flag has been cleared is dropped, and the callback
        // is not called again.
        if (TrustState.isTestRemoteNotificationInProgress) {
            logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"testRemoteNotification flow completed successfully, return the results to the calling app\"")
            // The worst result wins: [PASS, WARNING] gives WARNING, [WARNING, FAIL, PASS] stops at
            // FAIL, and null or empty tests give PASS; the error argument does not change
            // finalResult.
            var finalResult:TestResult = TestResult.PASS
            if (tests != null) {
                for (i in tests.indices) {
                    if (tests.get(i).result === TestResult.WARNING) {
                        finalResult = TestResult.WARNING
                    } else if (tests.get(i).result === TestResult.FAIL) {
                        finalResult = TestResult.FAIL
                        break
                    }
                }
            }
            TrustState.isTestRemoteNotificationInProgress = false
            callback.onComplete(finalResult, tests, error)
        }
    }
}
