/*
 * Fans one request out to a selected set of regions, waits for every region to answer, and folds
 * the answers into stored region state. sendToAllRegions first builds a filtered clone of the
 * saved region map for the request type and keeps it in regionsDataMapCopy. It then sends to each
 * region with a MultiRegionCallback that shares one latch and two result lists. Responses reach
 * processResponse through handleResponse, and processResponse updates entries of that copy before
 * writing them back to DataManager. Because of this, sendToAllRegions must assign the copy before
 * any response is processed.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.Gson
import com.teltatec.pingidsdkv2.PingOneSDKError
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.EnumMap
import java.util.concurrent.CountDownLatch

internal class MultiRegionAggregator(val context: Context) {
    val logger: Logger = LoggerFactory.getLogger(MultiRegionAggregator::class.java)
    /**
     * Reading this before sendToAllRegions assigns it throws UninitializedPropertyAccessException.
     * The processResponse method mutates its RegionData values and persists them with
     * putRegionData.
     */
    lateinit var regionsDataMapCopy: EnumMap<Region, RegionData>

    init {
        logger.debug("fow=[MULTI_REGION_REQUEST]  message=\"Regions aggregator initiated\"")
    }

    /**
     * Only device info and device posture responses change state; responses to any other request
     * type are ignored.
     */
    @Throws(IOException::class)
    fun processResponse(
        region: Region,
        request: BaseRequest,
        response: String?
    ) {
        var data: RegionData?
        if (request is DeviceInfoRequest) {
            val deviceResponse: PingOneUserResponse =
                Gson().fromJson(response, PingOneUserResponse::class.java)

            // A changed universal trust JWT clears mobileDeviceId and installedAppId. Later
            // BaseRequest instances then send only the token, without dvc and iss.
            deviceResponse.universalTrustJwt?.let {
                val savedUser = DataManager.getInstance().getOrCreate(context).userTokenJwt
                if (savedUser != it) {
                    DataManager.getInstance().getOrCreate(context).userTokenJwt = it
                    DataManager.getInstance().getOrCreate(context).mobileDeviceId = null
                    DataManager.getInstance().getOrCreate(context).installedAppId = null
                }
            }

            deviceResponse.globalId?.let {
                val savedGlobalId = DataManager.getInstance().getOrCreate(context).globalId
                if (savedGlobalId != it) {
                    DataManager.getInstance().getOrCreate(context).globalId = it
                }
            }

            // For the main region added without saved data, this is the placeholder RegionData
            // built in sendToAllRegions.
            data = regionsDataMapCopy[region]
            deviceResponse.regionJwt?.let {
                if (data != null) {
                    data.regionJwt = it
                }
            }
            deviceResponse.regionJwtJti?.let {
                if (data != null) {
                    data.regionJwtJti = it
                }
            }

            // Setting the timestamp to now makes the posture filter in sendToAllRegions see it as
            // expired on any later call. For example, a reset at 1000 ms followed by a call at
            // 1005 ms passes now >= expiration, so the region is sent a posture request.
            if (deviceResponse.shouldInvalidatePosture) {
                logger.info("flow=[GET_DEVICE_INFO] message=\"resetting posture cache for region $region")
                data?.savedPostureTimestamp = System.currentTimeMillis()
            }

            // Save region data to the shared data
            if (data != null && data.isRegionActive) {
                DataManager.getInstance().getOrCreate(context)
                    .putRegionData(region, data)
            }

            // A case-insensitive "pending" log status on any device sends the logs and returns
            // early. In that case the TOTP and key rotation handling below are skipped for this
            // response.
            if (deviceResponse.devices?.any {
                    if (it.log != null)
                        "pending".equals(it.log.status, true) else false
                } == true) {
                logger.info("flow=[SEND_LOGS] message=\"sending logs for region $region\"")
                val logSender = LogSender(context)
                logSender.sendLogs { id, error ->
                    if (error != null) {
                        logger.error("flow=[SEND_LOGS] message=\"Error sending logs: {}\"", error.message)
                    } else {
                        logger.info("flow=[SEND_LOGS] message=\"logs sent\" supportId={}", id)
                    }
                }
                return
            }

            // handling TOTP sync
            deviceResponse.totp?.let { totp ->
                val totpHandler = TotpHandler()
                // A non-blank secret means a new TOTP model, so it is stored and tested. Otherwise
                // only the window and step size are updated.
                if (!StringChecks.isBlank(totp.secret)) {
                    totpHandler.saveTotpModel(context, totp)
                    totpHandler.runOtpTest(context)
                } else {
                    totpHandler.updateWindowStepSize(context, totp)
                }
            }

            // kr handling
            if (deviceResponse.keyRotationStatus == KeyRotationStatus.NOT_COMPLETED.name ||
                deviceResponse.keyRotationStatus == KeyRotationStatus.REQUIRED.name
            ) {
                // Rotate keys
                KeyRotationManager.getOrCreate(context).rotateKeys(
                    region,
                    deviceResponse.keyRotationStatus
                )
            }
        } else if (request is DevicePostureRequest) {
            // An absent postureExpirationTime reads as 0. The posture filter treats 0 as already
            // expired, since now >= 0, so that region is queried again on the next call.
            val deviceResponse: DevicePostureResponse =
                Gson().fromJson(response, DevicePostureResponse::class.java)

            data = regionsDataMapCopy[region]
            data?.let {
                it.savedPostureTimestamp = deviceResponse.postureExpirationTime
                logger.info(
                    "flow=[CHECK_ATTESTATION] message=\"storing server cache {} for region {}\"",
                    deviceResponse.postureExpirationTime,
                    region.name
                )
                DataManager.getInstance().getOrCreate(context)
                    .putRegionData(region, it)
            }
        }
    }

    /**
     * Does pre process of the request, select list of region for multi region request and send requests asynchronously using CountdownLatch
     */
    fun sendToAllRegions(request: BaseRequest, callback: ResponseCallback) {
        // Blocks the calling thread until every selected region has counted down the latch. An
        // empty selection calls back at once with no results and no errors.
        val preparedRegionsData: EnumMap<Region, RegionData>?

        if (request is MetadataUpdateRequest) {
            // Regions left with a null entry are kept, because the filter below only drops
            // non-null entries.
            val requestMetadataToUpdate = request.currentMetadataHash

            preparedRegionsData =
                DataManager.getInstance().getOrCreate(context).regionsMap.clone()

            val iterator: MutableIterator<Region> = preparedRegionsData.keys.iterator()
            while (iterator.hasNext()) {
                val region = iterator.next()
                val savedRegionData = preparedRegionsData[region]

                // filter regions with up to date metadata
                if (savedRegionData != null
                    // who is not paired
                    && (!savedRegionData.isRegionActive ||
                            // or has the same metadata hash
                            savedRegionData.metadataHash == requestMetadataToUpdate)
                ) {
                    preparedRegionsData.remove(region)
                    logger.debug("flow=[UPDATE_METADATA] message=\"removing region {} as its metadata hash is up to date or it is not paired\"", region)
                }
            }

        } else if (request is DevicePostureRequest) {
            preparedRegionsData =
                DataManager.getInstance().getOrCreate(context).regionsMap.clone()

            val iterator: MutableIterator<Region> = preparedRegionsData.keys.iterator()
            val now = System.currentTimeMillis()
            while (iterator.hasNext()) {
                val region = iterator.next()
                val savedRegionData = preparedRegionsData[region]

                // filter out regions that are not paired or whose posture is not yet expired
                if (savedRegionData != null) {
                    if (savedRegionData.isRegionActive) {
                        val expiration = savedRegionData.savedPostureTimestamp
                        if (expiration == null || now >= expiration) {
                            continue
                        }
                    }
                    preparedRegionsData.remove(region)
                    logger.debug(
                        "flow=[CHECK_ATTESTATION] message=\"removing region {} as its posture is not yet expired\"",
                        region
                    )
                }
            }

        } else {
            preparedRegionsData =
                DataManager.getInstance().getOrCreate(context).regionsMap.clone()

            // adding main region with null rData
            DataManager.getInstance().getOrCreate(context).region?.let {
                logger.debug("flow=[MULTI_REGIONS_REQUEST]  message=\"adding main region to the list of paired regions\"")
                // putIfAbsent keeps an existing entry for the main region and only adds the
                // spk-only placeholder when none exists.
                preparedRegionsData.putIfAbsent(
                    it,
                    RegionData(DataManager.getInstance().getOrCreate(context).spk, null, null)
                )
            }
        }

        // Assigned before any request is sent, so response handling triggered by the callbacks
        // reads this selection.
        regionsDataMapCopy = preparedRegionsData

        // there are no regions paired
        if (regionsDataMapCopy.isEmpty()) {
            logger.info("flow=[MULTI_REGION_REQUEST]  message=\"no regions to send request to, return\"")
            (callback as AuthCallbackAdapter).onResult(ArrayList())
            return
        }

        val regionCount = regionsDataMapCopy.size
        // latch with current number of paired regions
        val regionsLatch = CountDownLatch(regionCount)

        // Both lists and the latch are handed to every MultiRegionCallback, and they are read only
        // after await returns.
        val successResponses = ArrayList<Pair<Region, String>>()
        val errorResponses = ArrayList<PingOneSDKError>()
        val requestType = request.requestType
        logger.info("flow=[MULTI_REGION_REQUEST]  request=$requestType prepared to " + regionsDataMapCopy.size + " regions")
        for (r in regionsDataMapCopy.keys) {
            val client = RegionUtils.getRegionConfig(r)
            // Each region gets a device info request of its own, so no region is sent another's jti.
            val request = if (request is DeviceInfoRequest) DeviceInfoRequest(context) else request

            // regionJwtJti comes from the selected copy and is set only when that region has one.
            // Request types other than device info send the same request object to every region.
            if (request is DeviceInfoRequest) {
                if (regionsDataMapCopy[r]?.regionJwtJti != null) {
                    // adding regionJwtId param into DeviceRequestRequest
                    request.regionJwtJti = regionsDataMapCopy[r]?.regionJwtJti
                    logger.debug("flow=[GET_DEVICE_INFO] message=\"setting regionJwtJti param to devices request\"")

                }
            }
            client.sendAsync(
                context, request,
                MultiRegionCallback(
                    this,
                    r,
                    request,
                    successResponses,
                    regionsLatch,
                    errorResponses
                )
            )
        }
        // await has no timeout, so this thread resumes only after the count reaches zero.
        logger.info("flow=[MULTI_REGION_REQUEST]  message=\"waiting for all responses(${regionsDataMapCopy.size}) to arrive\"")


        // wait for all regions to send responses
        regionsLatch.await()

        // The callback must be an AuthCallbackAdapter, or the cast throws ClassCastException, here
        // and in the empty-selection path. The errors are passed as varargs after the success
        // pairs.
        logger.info("flow=[MULTI_REGION_REQUEST]  message=\"all responses(${successResponses.size}+${errorResponses.size})  arrived for request ${request.requestType}\"")

        (callback as AuthCallbackAdapter)
            .onResult(successResponses, *errorResponses.toTypedArray())
    }

    /**
     * Static entry points callable from Java. handleResponse only delegates to processResponse on
     * the given aggregator.
     */
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun handleResponse(
            aggregator: MultiRegionAggregator,
            currentRegion: Region,
            request: BaseRequest,
            response: String?
        ) {
            aggregator.processResponse(currentRegion, request, response)
        }

        @JvmStatic
        fun createError(
            aggregator: MultiRegionAggregator,
            currentRegion: Region,
            request: BaseRequest,
            errorCode: Int,
            errorMessage: String
        ): PingOneSDKError {
            // The request type picks the internal code. Device info maps to the get-device-info
            // error and push token updates map to the update error. Every other request type maps
            // to UNEXPECTED_EXCEPTION.
            return if (request is DeviceInfoRequest)
                PingOneErrors.fromServerResponse(
                    errorCode,
                    InternalErrorCode.ERROR_SERVER_ERROR_GET_DEVICE_INFO,
                    errorMessage, currentRegion
                )
            else if (request is UpdatePushTokenRequest) PingOneErrors.fromServerResponse(
                errorCode,
                InternalErrorCode.ERROR_SERVER_ERROR_UPDATE,
                errorMessage, currentRegion
            ) else PingOneErrors.fromServerResponse(
                errorCode,
                InternalErrorCode.UNEXPECTED_EXCEPTION,
                errorMessage, currentRegion
            )
        }
    }

}
