/*
 * Completes pairing for one region once the finalize request returns. On success it marks the
 * application paired, saves the posture expiration time into that region's stored data, and
 * records whether a completed one-time passcode authenticator came back. On an error, an exception
 * or a pending policy result it builds a PingOneSDKError instead. Every path ends by calling the
 * caller's callback once: a PingOneSDKPairingCallback gets the two-argument onComplete, and any
 * other callback gets the one-argument form.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse
import com.teltatec.pingidsdkv2.types.PairingInfo
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.FinalizePairingResponse
import com.teltatec.pingonemfa.InternalErrorCode
import com.teltatec.pingonemfa.PingOneErrors
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.ResponseCallback
import com.google.gson.Gson

/**
 * On success, the error given at construction is handed unchanged to a pairing callback, so a
 * successful result still carries whatever error was supplied here, possibly null.
 */
class PairingFinalizeCallback(
    val flowController: SdkFlowCoordinator,
    val context: Context,
    val region: Region,
    val callback: PingOne.PingOneSDKCallback,
    val error: PingOneSDKError?
) : ResponseCallback {
    override fun onSuccess(response: String) {
        val dataManager = DataManager.instance.getOrCreate(context)
        dataManager.isApplicationPaired = true
        PreferencesManager.getInstance()
            .storeEncrypted(dataManager.context, dataManager.applicationStatusKey, "paired")
        val finalizeResponse = Gson().fromJson(
            response,
            FinalizePairingResponse::class.java
        )
        finalizeResponse.getPostureExpirationTime()?.let { postureExpirationTime ->
            val regionsMapCopy = dataManager.regionsMap.clone()
            val regionData = regionsMapCopy[region]
            if (regionData != null) {
                regionData.savedPostureTimestamp = postureExpirationTime
                dataManager.putRegionData(region, regionData)
            }
        }

        finalizeResponse.getAuthenticators()?.let { authenticators ->
            for (authenticator in authenticators) {
                if (authenticator != null) {
                    // Names are compared ignoring case, so a type of ONE_TIME_PASSCODE with status
                    // COMPLETED also sets totp_state. Any other authenticator leaves the flag as
                    // it was, and it is never set to false here.
                    if (
                        authenticator.getType().name.equals(
                            EnumAuthenticatorResponse.AuthenticatorType.one_time_passcode.name, true
                        ) &&
                        authenticator.getStatus().name.equals(
                            EnumAuthenticatorResponse.AuthenticatorStatus.completed.name, true
                        )
                    ) {
                        PreferencesManager.getInstance().putBooleanValue(
                            context,
                            "totp_state",
                            true
                        )
                    }
                }
            }
        }

        // A pairing callback receives PairingInfo built from the same authenticator list, which
        // may be null. Any other callback only gets null, meaning no error.
        if (callback is PingOne.PingOneSDKPairingCallback) {
            callback.onComplete(
                PairingInfo(
                    finalizeResponse.getAuthenticators()
                ),
                error
            )
        } else {
            callback.onComplete(null)
        }
    }

    override fun onError(errorCode: Int, response: String) {
        val ex = PingOneErrors.fromServerResponse(
            errorCode,
            InternalErrorCode.ERROR_SERVER_ERROR_FINALIZE,
            response,
            region
        )
        if (callback is PingOne.PingOneSDKPairingCallback) {
            callback.onComplete(null, ex)
        } else {
            callback.onComplete(ex)
        }
    }

    override fun onException(exception: Throwable) {
        val ex = PingOneErrors.fromThrowableForRegion(exception, region)
        if (callback is PingOne.PingOneSDKPairingCallback) {
            callback.onComplete(null, ex)
        } else {
            callback.onComplete(ex)
        }
    }

    /**
     * Reached when the finalize request comes back as pending. The error reports
     * FAILED_POLICY_REQUIREMENTS and keeps the raw response under InternalError.
     */
    override fun onPending(response: String) {
        val log = SdkFlowCoordinator.logger
        log.info(
            "flow=[PAIRING_FLOW] message=\"finalize pairing failed due to policy incompliance\""
        )
        val type = PingOneSDKErrorType.FAILED_POLICY_REQUIREMENTS
        val sdkError: PingOneSDKError = PingOneSDKError(
            type.errorCode,
            type.errorMessage
        )
        sdkError.userInfo.put("type", "SERVER")
        sdkError.userInfo.put("geo", region.name)
        sdkError.userInfo
            .put("httpStatus", "417")
        sdkError.userInfo.put(
            "InternalErrorCode",
            "30028"
        )
        sdkError.userInfo
            .put("InternalError", response)
        val dataManager = DataManager.instance.getOrCreate(context)
        // If the application is not yet paired, the region entry is dropped so the failed attempt
        // leaves no stored region behind. An already paired application keeps it.
        if (!dataManager.isApplicationPaired) {
            dataManager.regionsMap.remove(region)
        }
        if (callback is PingOne.PingOneSDKPairingCallback) {
            callback.onComplete(null, sdkError)
        } else {
            callback.onComplete(sdkError)
        }
    }

}
