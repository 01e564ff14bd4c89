/*
 * Merges the per-region responses of a device info flow into one JSON object and hands it, with
 * any errors, to the calling application's callback. Each response body is parsed as a
 * PingOneUserResponse, and its users are stored under the region's enum name.
 */
package com.teltatec.pingonemfa

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError

class DeviceInfoCallback(
    private val handler: DeviceInfoHandler,
    private val callback: PingOne.PingOneGetInfoCallback
) : AuthCallbackAdapter() {

    override fun onResult(responses: ArrayList<Pair<Region, String>>, errors: Array<PingOneSDKError>) {
        handler.lazyValue.value.info("flow=[GET_DEVICE_INFO] message=\"flow completed, process response, trigger calling application callback\"")

        val innerData = JsonObject()
        for (response: Pair<Region, String> in responses) {
            val region: Region = response.first
            val body: String = response.second
            val pingOneUserResponse: PingOneUserResponse =
                Gson().fromJson(body, PingOneUserResponse::class.java)
            innerData.add(
                region.name,
                pingOneUserResponse.users)
        }

        // The single-error overload gets the data only when no region failed. Otherwise it gets
        // null and the first error.
        if (errors.isEmpty()) {
            callback.onComplete(innerData, null as PingOneSDKError?)
        } else {
            callback.onComplete(null, errors[0])
        }
        callback.onComplete(innerData, errors)
    }
}
