/*
 * Obtains a Play Integrity token as device posture and hands it to a RequestCallback as a
 * DevicePosture. checkPosture creates a nonce and skips the call while throttleMutex is locked. It
 * then checks the stored cloud project number and starts requestIntegrityToken, which retries some
 * failures with a growing delay. The success path and the final failure path both build metadata
 * from the shared request timestamp and the sync time kept in DataManager's config, call the
 * callback and unlock the mutex, so the mutex stays held for the whole request, retries included.
 * parseErrorCode turns an exception message into a numeric code and a name.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.android.play.core.integrity.model.IntegrityErrorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class PlayIntegrityHelper(private val context: Context) {

    private val logger: Logger = LoggerFactory.getLogger(PlayIntegrityHelper::class.java)
    /**
     * Read once when the helper is built, so later changes to the stored number are not seen by
     * this instance; requestIntegrityToken relies on checkPosture having validated it.
     */
    private val cloudProjectNumber: String? = DataManager.instance.getOrCreate(context).gcpn
    /**
     * Locked from the start of a check until its success, its final failure or a failed
     * validation; calls that find it locked are dropped, not queued.
     */
    internal val throttleMutex = Mutex()

    init {
        logger.info("flow=[CHECK_ATTESTATION] message=\"PlayIntegrity helper initialized\"")
    }

    companion object {
        private val holder = LazyHolder(PlayIntegrityHelperFactory)

        @JvmStatic
        fun getInstance(context: Context): PlayIntegrityHelper = holder.getOrCreate(context)

        /**
         * Takes the first signed integer in the message as the status code and names it from the
         * table, so a message whose first number is -8 gives (-8, "TOO_MANY_REQUESTS") and
         * "request 42 failed" gives (42, "UNKNOWN").
         */
        @JvmStatic
        fun parseErrorCode(e: Exception): Pair<Int, String> {
            val msg = e.message
            if (msg != null) {
                val firstDigitRegex = "-?\\d+".toRegex() //this can match - and digits.
                val result = firstDigitRegex.find(msg)?.value
                    ?: return Pair(-300, msg)
                // A digit run too long for Int makes toInt throw NumberFormatException out of this
                // method.
                val statusCode = result.toInt()
                val playIntegrityError: String =
                    when (statusCode) {
                        -100 -> "INTERNAL_ERROR"
                        0 -> "NO_ERROR"
                        -1 -> "API_NOT_AVAILABLE"
                        -2 -> "PLAY_STORE_NOT_FOUND"
                        -3 -> "NETWORK_ERROR"
                        -4 -> "PLAY_STORE_ACCOUNT_NOT_FOUND"
                        -5 -> "APP_NOT_INSTALLED"
                        -6 -> "PLAY_SERVICES_NOT_FOUND"
                        -7 -> "APP_UID_MISMATCH"
                        -8 -> "TOO_MANY_REQUESTS"
                        -9 -> "CANNOT_BIND_TO_SERVICE"
                        -10 -> "NONCE_TOO_SHORT"
                        -11 -> "NONCE_TOO_LONG"
                        -12 -> "GOOGLE_SERVER_UNAVAILABLE"
                        -13 -> "NONCE_IS_NOT_BASE64"
                        -14 -> "PLAY_STORE_VERSION_OUTDATED"
                        -15 -> "PLAY_SERVICES_VERSION_OUTDATED"
                        -16 -> "CLOUD_PROJECT_NUMBER_IS_INVALID"
                        else -> "UNKNOWN"
                    }
                return Pair(statusCode, playIntegrityError)
            } else {
                return Pair(-300, "Unknown error on mobile side")
            }
        }
    }

    /**
     * Performs an asynchronous device posture check using the PlayIntegrity API.
     * The throttle lock stays held until the request finally succeeds or fails.
     * @param callback The callback to handle the result of the posture check.
     */
    fun checkPosture(callback: RequestCallback) {
        val nonce = NonceFactory.createNonce(context)
        // A call made while another check holds the mutex returns without ever invoking the
        // callback.
        if (throttleMutex.isLocked) {
            logger.warn("flow=[CHECK_ATTESTATION] message=\"PlayIntegrity request throttle call\"")
            return
        }
        // The lock is taken inside the coroutine and is released by whichever path ends the
        // request: the two validation returns below or the listeners in requestIntegrityToken.
        CoroutineScope(Dispatchers.Main).launch {
            throttleMutex.lock()
            // The local copy lets the compiler smart-cast the field to non-null after the check.
            val cloudProjectNumber = cloudProjectNumber
            if (cloudProjectNumber == null) {
                logger.error("flow=[CHECK_ATTESTATION] message=\"Google cloud project number is null\"")
                throttleMutex.unlock()
                return@launch
            }
            try {
                // These checks are what let requestIntegrityToken use the number with !! and
                // toLong.
                cloudProjectNumber.toLong()
            } catch (e: NumberFormatException) {
                logger.error("flow=[CHECK_ATTESTATION] message=\"incorrect format of the Google cloud project number\"")
                throttleMutex.unlock()
                return@launch
            }
            // Taken once and passed through every retry, so tokenAge counts the whole time,
            // backoff waits included.
            val requestTimestamp = System.currentTimeMillis()
            // With 5 here and the retry test retriesLeft >= 0, retries continue while retriesLeft
            // runs 5 down to 0, giving up to seven attempts waited 0.1, 0.2, 0.4, 0.8, 1.6 and 3.2
            // seconds apart.
            val retries = 5
            val initialRetryDelay = 0.1
            val backoffMultiplier = 2.0
            requestIntegrityToken(
                retries,
                initialRetryDelay,
                backoffMultiplier,
                nonce,
                requestTimestamp,
                callback
            )
        }
    }


    /**
     * Performs asynchronous request to google backend.
     * @param retriesLeft The number of retries left where one retry is a call of this method.
     * @param delay The delay between retries in seconds.
     * @param factor The factor by which the delay increases.
     * @param nonce The nonce to be used in the request.
     * @param callback The callback to handle the result of the request.
     */
    private fun requestIntegrityToken(
        retriesLeft: Int, delay: Double, factor: Double,
        nonce: Nonce, requestTimestamp: Long, callback: RequestCallback
    ) {

        logger.debug(
            "flow=[CHECK_ATTESTATION] message=\"${MethodTrace.formatWithThreadName("makeAsyncRequest")}\""
        )
        val nonceValue = nonce.nonce
        // A new IntegrityManager is created for each attempt, while the nonce and project number
        // stay the same on every retry.
        val integrityManager: IntegrityManager = IntegrityManagerFactory.create(context)
        val task =
            integrityManager.requestIntegrityToken(
                IntegrityTokenRequest.builder().setNonce(nonceValue)
                    .setCloudProjectNumber(cloudProjectNumber!!.toLong()).build()
            )
        task.addOnSuccessListener { integrityTokenResponse: IntegrityTokenResponse ->
            logger.info("flow=[CHECK_ATTESTATION] message=\"PlayIntegrity request succeeded\"")
            val config =
                DataManager.instance.getOrCreate(context)
            val currentTimestamp = System.currentTimeMillis()
            // The sync time is set in memory and in secure storage before the metadata is built,
            // so a success reports timeSinceLastSync as 0 minutes.
            config.lastSyncTime = currentTimestamp
            SecureStorageUtils.saveSecureValue(
                config.context, config.splstKey,
                currentTimestamp.toString()
            )
            val integrityToken = integrityTokenResponse.token()
            val postureMetaData = buildPostureMetadata(requestTimestamp)
            // "PLAY" carries a real token, whereas the failure path puts a JSON reason in the
            // token slot under "PLAY_FAILURE".
            val devicePosture = DevicePosture("PLAY", integrityToken, postureMetaData)
            callback.handleResult(devicePosture, nonce)
            throttleMutex.unlock()
        }
        task.addOnFailureListener { e: Exception ->
            // error codes for which the request is retried
            val retryableErrorCodes = intArrayOf(IntegrityErrorCode.TOO_MANY_REQUESTS, IntegrityErrorCode.GOOGLE_SERVER_UNAVAILABLE, IntegrityErrorCode.INTERNAL_ERROR)
            // Only the three listed codes are retried, matched against the number parsed from the
            // message; any other code, including -300, ends the request at once.
            val playIntegrity = parseErrorCode(e)
            if (retryableErrorCodes.contains(playIntegrity.first) && retriesLeft >= 0) {
                logger.warn(
                    "flow=[CHECK_ATTESTATION] message=\"PlayIntegrity request failed with error ${e.message}\", "
                            + "retrying with exponential backoff, number of retries left $retriesLeft, retrying with delay $delay"
                )
                // The wait runs in a new main-thread coroutine so the listener returns
                // immediately, and the mutex stays locked across the wait.
                CoroutineScope(Dispatchers.Main).launch {
                    kotlinx.coroutines.delay((delay * 1000).toLong()) // convert delay to milliseconds
                    // Retry request
                    val nextDelay =
                        delay * factor
                    requestIntegrityToken(
                        retriesLeft - 1, nextDelay, factor,
                        nonce, requestTimestamp, callback
                    )
                }
            } else {
                logger.error("flow=[CHECK_ATTESTATION] message=\"PlayIntegrity request failed with error ${e.message}\"")
                val nonceValue = nonce.nonce
                // The failure posture carries the parsed code as reasonType, the raw message and
                // the nonce, serialized as its token.
                val reasonRequestBody = ReasonRequestBody()
                reasonRequestBody.setReasonType(playIntegrity.first.toString())
                reasonRequestBody.setReason(e.message)
                reasonRequestBody.setNonce(nonceValue)
                val integrityToken = reasonRequestBody.toJsonString()
                val postureMetaData = buildPostureMetadata(requestTimestamp)
                val devicePosture =
                    DevicePosture("PLAY_FAILURE", integrityToken, postureMetaData)
                callback.handleResult(devicePosture, nonce)
                throttleMutex.unlock()
            }
        }

    }

    /**
     * Builds the device posture metadata.
     * @param requestTimestamp The timestamp of the request.
     * @return The device posture metadata.
     */
    private fun buildPostureMetadata(requestTimestamp: Long): DevicePostureMetadata {
        // Integer division happens before toFloat, so 2500 ms since the request gives 2.0 seconds,
        // not 2.5.
        val tokenAge = ((System.currentTimeMillis() - requestTimestamp) / 1000).toFloat()
        val config =
            DataManager.instance.getOrCreate(context)
        // Loads the stored sync time into config when it is missing in memory; if nothing is
        // stored, it becomes 0.
        if (config.lastSyncTime == null) {
            config.lastSyncTime =
                config.readPref(config.context, config.splstKey)?.toLong() ?: 0L
        }
        val lastSyncTime = config.lastSyncTime
        // 0 means no sync time, which reports 0 minutes, the same as a fresh sync; otherwise a
        // sync 150000 ms ago gives 150 s and then 2 minutes.
        val timeSinceLastSync = if ((lastSyncTime == null) || (lastSyncTime == 0L)) {
            0
        } else {
            (((System.currentTimeMillis() - lastSyncTime) / 1000) / 60).toInt()
        }
        return DevicePostureMetadata(tokenAge, timeSinceLastSync)
    }
}
