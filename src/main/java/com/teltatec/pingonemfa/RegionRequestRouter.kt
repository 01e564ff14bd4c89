/*
 * Picks the server region for each request type and passes the request to that region's API
 * client, or sends it to every region through MultiRegionAggregator. The region comes from the
 * request itself, from a server region code, from the pairing key, or from a region stored in
 * DataManager. When a needed stored region is missing, the callback gets onException and nothing
 * is sent. Outcomes arrive later through the ResponseCallback.
 */
package com.teltatec.pingonemfa

import android.content.Context
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RegionRequestRouter(val context: Context) {

    /**
     * Created on first use and named for this router's runtime class.
     */
    private val logger: Logger by lazy { LoggerFactory.getLogger(javaClass) }

    fun route(request: BaseRequest, callback: ResponseCallback) {
        when (request) {
            is TrustRequest -> {
                // Unknown server values fall back to North America
                val region = when (request.region) {
                    "NA" -> Region.NORTH_AMERICA
                    "EU" -> Region.EUROPE
                    "CA" -> Region.CANADA
                    "AU" -> Region.AUSTRALIA
                    else -> Region.NORTH_AMERICA
                }
                sendToRegion(region, request, callback)
            }

            is PairingRequest -> {
                // regionForCode gives North America for a pairing key it cannot resolve, so the
                // region is never null.
                val region = DeviceInfo.regionForCode(request.pairingKey)
                sendToRegion(region!!, request, callback)
            }

            is FinalizePairingPostureRequest,
            is FinalizePairingRequest,
            is ClaimAuthenticationCodeRequest,
            is ApproveClaimAuthCodeRequest,
            is PushTokenTestRequest,
            is UserActionRequest -> {
                // Each listed type is cast to RegionRequest to read the region it was built with.
                val region = (request as RegionRequest).region
                sendToRegion(region, request, callback)
            }

            is FinalizeRotationRequest, is UpdatePublicKeyRequest -> {
                // These requests go to the region saved in DataManager; with none saved,
                // onException reports it and nothing is sent.
                val dataManager = DataManager.instance.getOrCreate(context)
                val region = dataManager.region
                if (region == null) {
                    logger.error("flow=[SEND_REQUEST] message=\"the trust wasn't established.\"")
                    callback.onException(Throwable("Main region isn't set"))
                } else {
                    sendToRegion(region, request, callback)
                }
            }

            is MetadataUpdateRequest, is UpdatePushTokenRequest, is DeviceInfoRequest -> {
                // The aggregator sends the request to every region and handles the combined
                // outcome for this one callback.
                val aggregator = MultiRegionAggregator(context)
                aggregator.sendToAllRegions(request, callback)
            }

            is DevicePostureRequest -> {
                // A posture request that names a region goes only there; without one it goes to
                // every region.
                val region = request.region

                if (region != null) {
                    sendToRegion(region, request, callback)
                } else {
                    val aggregator = MultiRegionAggregator(context)
                    aggregator.sendToAllRegions(request, callback)
                }
            }

            is MigrationRequest -> {
                val dataCenter = request.dataCenter
                // dataCenter must be set, since a null here throws NullPointerException before
                // anything is sent.
                sendToRegion(dataCenter!!, request, callback)
            }

            is OtpCheckRequest -> {
                val dataManager = DataManager.instance.getOrCreate(context)
                // Uses lastRegion rather than region; with none stored the device counts as
                // unpaired and onException is called.
                val region = dataManager.lastRegion
                if (region != null) {
                    sendToRegion(region, request, callback)
                } else {
                    callback.onException(Throwable("Device is not paired"))
                }
            }
        }
    }

    fun sendToRegion(
        region: Region,
        request: BaseRequest,
        callback: ResponseCallback
    ) {
        // Every Region maps to one shared client INSTANCE; as an expression, this when must cover
        // every Region value.
        val client: ApiClient = when (region) {
            Region.NORTH_AMERICA -> NorthAmericaApiClient.INSTANCE
            Region.CANADA -> CanadaApiClient.INSTANCE
            Region.AUSTRALIA -> AustraliaApiClient.INSTANCE
            Region.EUROPE -> EuropeApiClient.INSTANCE
        }
        // The client sends asynchronously and reports the outcome through the callback.
        client.sendAsync(context, request, callback)
    }

    /**
     * The one shared router: `RegionRequestRouter.instance.getOrCreate(context)`.
     */
    companion object {
        /**
         * Exposes instance as a static field for Java callers.
         */
        @JvmField
        val instance = RegionRequestRouterHolder()
    }
}
