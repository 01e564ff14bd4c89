/*
 * Handles the server reply to an attestation check. A successful reply is parsed as a
 * DevicePostureResponse, and its posture expiration time is saved into the stored data for the
 * callback's region. Errors, exceptions and multi-region results are only logged. The save happens
 * only when a region was given and DataManager already holds an entry for it.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingonemfa.AuthCallbackAdapter
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.DevicePostureResponse
import com.teltatec.pingonemfa.Region
import com.google.gson.Gson
import java.util.ArrayList

class AttestationCacheCallback(val region: Region?, val context: Context) :
    AuthCallbackAdapter() {
    override fun onSuccess(response: String?) {
        val responseJson: DevicePostureResponse =
            Gson().fromJson(
                response,
                DevicePostureResponse::class.java
            )
        SdkFlowCoordinator.logger.info(
            "flow=[CHECK_ATTESTATION] message=\"storing server cache {} for region {}\"",
            responseJson.postureExpirationTime, region?.name
        )
        // The entry is looked up in a clone of regionsMap, edited, then written back through
        // putRegionData. With a null region or no entry for it, nothing is stored.
        val dataManager = DataManager.instance.getOrCreate(context)
        val regionsMapCopy = dataManager.regionsMap.clone()
        val data = region?.let { regionsMapCopy[it] }
        if (region != null && data != null) {
            data.savedPostureTimestamp = responseJson.postureExpirationTime
            dataManager.putRegionData(region, data)
        }
    }

    override fun onError(errorCode: Int, response: String?) {
        SdkFlowCoordinator.logger.error(
            "flow=[CHECK_ATTESTATION] message=\"errorCode={}, response={}\"",
            errorCode, response
        )
    }

    override fun onException(exception: Throwable) {
        SdkFlowCoordinator.logger.error(
            "flow=[CHECK_ATTESTATION] message=\"exception is thrown\" error={}", exception.message
        )
    }

    override fun onResult(result: ArrayList<Pair<Region, String>>?, vararg errors: PingOneSDKError?) {
        SdkFlowCoordinator.logger
            .info("flow=[CHECK_ATTESTATION] message=\"multi region response received\"")
    }
}
