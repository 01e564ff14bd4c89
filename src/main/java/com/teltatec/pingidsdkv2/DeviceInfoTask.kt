/*
 * Fetches device information once a trust step has finished. On success, it refuses an app that is
 * neither trusted nor paired. Otherwise, it routes a device-info request through the region
 * router, using a callback that wraps a new handler and the caller's callback. If the earlier step
 * fails, its error goes straight to the caller.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.DeviceInfoCallback
import com.teltatec.pingonemfa.DeviceInfoHandler
import com.teltatec.pingonemfa.DeviceInfoRequest
import com.teltatec.pingonemfa.OperationListener
import com.teltatec.pingonemfa.RegionRequestRouter

class DeviceInfoTask(val context: Context, val callback: PingOne.PingOneGetInfoCallback) : OperationListener {
    override fun onSuccess(sdk: SdkFlowCoordinator) {
        val dataManagerHolder = DataManager.instance
        val dataManager = dataManagerHolder.getOrCreate(context)
        // DEVICE_IS_NOT_PAIRED
        if (dataManager.isApplicationTrusted.not() && dataManager.isApplicationPaired.not()) {
            SdkFlowCoordinator.logger.info("flow=[GET_DEVICE_INFO] message=\"trust wasn't established\"")
            val errorType = PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED
            val error = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            val errors = arrayOf(error)
            // Both callback overloads fire here. The single-error overload has an empty default
            // body, so a caller that implements only the array overload sees just the next call.
            callback.onComplete(null, error)
            callback.onComplete(null, errors)
            return
        }

        val handler = DeviceInfoHandler()

        val request = DeviceInfoRequest(context)
        // send the request through the region router
        val router: RegionRequestRouter = RegionRequestRouter.instance.getOrCreate(context)
        val resultCallback = DeviceInfoCallback(handler, callback)
        router.route(request, resultCallback)
    }

    override fun onError(error: PingOneSDKError) {
        // Only the array overload is called here, unlike the not-paired path above.
        callback.onComplete(null, arrayOf(error))
    }

    override fun getName(): String = "getDeviceInfo"

}
