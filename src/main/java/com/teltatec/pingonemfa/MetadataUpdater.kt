/*
 * Decides whether the server must be told about a changed metadata hash. The region map is read
 * from DataManager when the updater is built. requestMetadataUpdate scans it and, at the first
 * active region whose stored hash differs, routes one MetadataUpdateRequest through
 * RegionRequestRouter; a MetadataUpdateCallback then stores the new hash for the regions that
 * answer.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.teltatec.pingidsdkv2.PingOne
import org.slf4j.Logger
import java.util.EnumMap

/** PingOne metadata update helper  */
internal class MetadataUpdater(
    val context: Context,
    // Current metadata hash
    private val metaDataHashCurrent: String
) {
    private val lazyLogger = lazy(
        LoggerInitializer(this)
    )

    // Stored region states
    private val regionStates: EnumMap<Region, RegionData> = DataManager.getOrCreate(context).getRegionsMap()

    /** Notifies the server if the metadata hash of an active region is outdated  */
    fun requestMetadataUpdate(metaDataHashCurrent: String, callback: PingOne.PingOneSDKCallback) {
        if (!regionStates.isEmpty()) {
            for ((_, value) in regionStates) {
                val regionState: RegionData = value
                // Compares against the method argument, not the constructor's metaDataHashCurrent.
                // Example: a region with stored hash A, argument B and the region active triggers
                // the request; inactive regions and regions with matching hashes are skipped.
                if (regionState.metadataHash != metaDataHashCurrent && regionState.isRegionActive) {
                    getLogger().info("flow=[UPDATE_METADATA] message=\"metadata has been changed, notify the server\"")
                    val request = MetadataUpdateRequest(context, metaDataHashCurrent)
                    val regionRequestRouter: RegionRequestRouter =
                        RegionRequestRouter.instance.getOrCreate(context)
                    regionRequestRouter.route(
                        request,
                        MetadataUpdateCallback(
                            this,
                            metaDataHashCurrent,
                            callback
                        )
                    )
                    // Returning here means at most one request is routed per call, however many
                    // regions are outdated.
                    return
                }
            }
        }
        // Reached when the map is empty or no active region is outdated; the callback then
        // completes with null at once.
        getLogger().info("flow=[UPDATE_METADATA] message=\"not required, all paired regions are up to date\"")
        callback.onComplete(null)
    }
    fun getLogger(): Logger {
        return lazyLogger.value
    }
}
