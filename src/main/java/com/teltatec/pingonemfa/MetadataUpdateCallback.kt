/*
 * Completes a metadata update that was routed to the regions. Each region that answered gets the
 * new metadata hash written into its stored RegionData, which is then saved back through
 * DataManager. The caller's callback then completes with null if there were no errors, or with the
 * first error otherwise.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError

/** Callback for metadata update request  */
internal class MetadataUpdateCallback(
    private val updater: MetadataUpdater,
    private val metadataHash: String,
    private val callback: PingOne.PingOneSDKCallback
) : AuthCallbackAdapter() {
    override fun onResult(
        responses: ArrayList<Pair<Region, String>>,
        errors: Array<PingOneSDKError>
    ) {
        val regionStates = DataManager.getOrCreate(updater.context).getRegionsMap()
        for (regionResponse: Pair<Region, String> in responses) {
            updater.getLogger().info(
                "flow=[UPDATE_METADATA] message=\"metadata updated for region: "
                        + regionResponse.first.name + "\""
            )
            // Regions with no stored RegionData are skipped, so a response from such a region
            // changes nothing.
            val regionState: RegionData? = regionStates.get(regionResponse.first)
            if (regionState != null) {
                regionState.metadataHash = metadataHash
                DataManager.getOrCreate(updater.context).putRegionData(
                    regionResponse.first,
                    regionState
                )
            }
        }
        if (errors.isEmpty()) {
            updater.getLogger().info("flow=[UPDATE_METADATA] message=\"metadata updated successfully for all regions\"")
            callback.onComplete(null)
        } else {
            updater.getLogger().error("flow=[UPDATE_METADATA] message=\"metadata update failed for " + errors.size + " regions\"")
            // Only the first error reaches the caller, even when several regions failed; regions
            // that succeeded were already updated above.
            callback.onComplete(errors[0])
        }
    }
}
