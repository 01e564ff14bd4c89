/*
 * Handles the server's reply to a trust request for one region, storing the server public key and
 * the trust JWT in DataManager and completing the caller's callback once per reply. Every path
 * clears TrustState.isTrustInProgress before calling back; configure checks that flag to ignore
 * repeated calls.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingidsdkv2.PingOne.PingOneSDKCallback
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.InternalErrorCode
import com.teltatec.pingonemfa.PingOneErrors
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.ResponseCallback
import com.teltatec.pingonemfa.SecureStorageUtils
import com.teltatec.pingonemfa.TrustResponse
import com.teltatec.pingonemfa.TrustState
import com.google.gson.Gson

// Internal callback to handle HTTP response for establishTrust.
internal class TrustResponseCallback(
    private val context: Context,
    private val region: Region,
    private val callback: PingOneSDKCallback
) : ResponseCallback {

    override fun onSuccess(response: String?) {
        val trustResponse: TrustResponse = Gson().fromJson(response, TrustResponse::class.java)
        // The server public key is stored whenever it is present, even in a reply that lacks the
        // JWT and so ends in an error.
        val serverPublicKey = trustResponse.serverPublicKey
        if (serverPublicKey != null) {
            val dataManager = DataManager.instance.getOrCreate(context)
            dataManager.spk = serverPublicKey
            SecureStorageUtils.saveSecureValue(
                dataManager.context,
                dataManager.spkKey,
                serverPublicKey
            )
        }
        // The app is marked trusted only when the JWT is present; without it the callback gets an error.
        if (trustResponse.universalTrustJwt != null) {
            val dataManager = DataManager.instance.getOrCreate(context)
            dataManager.userTokenJwt = trustResponse.universalTrustJwt
            dataManager.globalId = trustResponse.globalId
            dataManager.region = region
            dataManager.isApplicationTrusted = true
        }
        // The flag is cleared before the callback runs, as in onError and onException, so the
        // callback may start another configure.
        TrustState.isTrustInProgress = false
        // Example: a 200 reply without universalTrustJwt completes with an error built from status
        // 200, the missing-JWT internal code and the raw body, or "" when the body is null.
        callback.onComplete(if (trustResponse.universalTrustJwt != null) null else PingOneErrors.fromServerResponse(
            200, InternalErrorCode.ERROR_SERVER_ERROR_UT_JWT_MISSING_IN_TRUST_RESPONSE, response ?: "", region))
    }

    override fun onError(responseCode: Int, errorMessage: String) {
        // Failed requests reuse the missing-JWT internal code; the server's status code and
        // message are passed through.
        val error: PingOneSDKError = PingOneErrors.fromServerResponse(
            responseCode,
            InternalErrorCode.ERROR_SERVER_ERROR_UT_JWT_MISSING_IN_TRUST_RESPONSE,
            errorMessage,
            region
        )
        TrustState.isTrustInProgress = false
        callback.onComplete(error)
        // The log line is written only after the callback returns.
        SdkFlowCoordinator.logger.error("flow=[ESTABLISH_TRUST] message=\"$errorMessage\", region=${region.name}")
    }

    override fun onException(e: Throwable) {
        // Exceptions are converted together with the region they occurred for.
        val error: PingOneSDKError = PingOneErrors.fromThrowableForRegion(e, region)
        TrustState.isTrustInProgress = false
        callback.onComplete(error)
        SdkFlowCoordinator.logger.error("flow=[ESTABLISH_TRUST] message=\"${e.message}\"")
    }
}
