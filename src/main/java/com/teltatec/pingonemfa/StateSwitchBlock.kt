/*
 * Brings stored data up to version 3 for a LifecycleState, choosing the work by its state: states
 * 0 and 1 run their own actions, and state 2 rebuilds region data for a paired device from stored
 * preferences. The checks are separate ifs, so an action that raises owner.state lets a later
 * branch run in the same call. Whatever the state, data_version is stored as 3 at the end.
 */
package com.teltatec.pingonemfa

internal class StateSwitchBlock(private val owner: LifecycleState) : (EmptyBody) -> Unit {

    override fun invoke(body: EmptyBody) {
        val dataManager = DataManager.instance

        if (owner.state == 0) {
            FcmTokenLoader(owner).invoke()
        }

        if (owner.state == 1) {
            MigrationCleanupAction(owner).invoke()
        }

        if (owner.state == 2) {
            val isPaired = dataManager.getOrCreate(owner.context).isApplicationPaired

            // Unpaired devices skip the rebuild but still move to state 3.
            if (isPaired) {
                // Load the stored data center value once and keep it cached
                val dataCenterSettings = dataManager.getOrCreate(owner.context)
                if (dataCenterSettings.dataCenter == null) {
                    dataCenterSettings.dataCenter =
                        dataCenterSettings.readPref(dataCenterSettings.context, dataCenterSettings.availableDataCenterKey)
                }
                val dataCenterValue = dataCenterSettings.dataCenter

                val datacenter: Region? = if (dataCenterValue != null) {
                    // Stored codes map 01 to NORTH_AMERICA, 02 to EUROPE, 03 to AUSTRALIA and 04
                    // to CANADA, and any other value falls back to NORTH_AMERICA. The result
                    // becomes both the current region and the first region, and the first region
                    // is also saved in secure storage.
                    val region = when (dataCenterValue) {
                        "01" -> Region.NORTH_AMERICA
                        "02" -> Region.EUROPE
                        "03" -> Region.AUSTRALIA
                        "04" -> Region.CANADA
                        else -> Region.NORTH_AMERICA
                    }

                    dataManager.getOrCreate(owner.context).region = region

                    val firstRegionSettings = dataManager.getOrCreate(owner.context)
                    firstRegionSettings.firstRegion = region
                    SecureStorageUtils.saveSecureValue(firstRegionSettings.context, firstRegionSettings.firstRegionKey, region.name)
                    region
                } else {
                    null
                }

                // Region data is built only when a server public key is stored. Without one, the
                // regions map, last region and trust flag stay unchanged.
                if (dataManager.getOrCreate(owner.context).spk != null) {
                    val regionData = RegionData(
                        regionPublicKey = dataManager.getOrCreate(owner.context).spk,
                        regionJwt = null,
                        regionJwtJti = null
                    ).apply {
                        // A missing or malformed stored timestamp falls back to 0
                        val postureSettings = dataManager.getOrCreate(owner.context)
                        if (postureSettings.lastUpdateTime == null) {
                            val storedTime =
                                postureSettings.readPref(postureSettings.context, postureSettings.sptKey)
                            // For example, a stored "abc" throws NumberFormatException and yields
                            // 0, and so does a missing value.
                            postureSettings.lastUpdateTime = try {
                                storedTime?.toLong() ?: 0L
                            } catch (e: NumberFormatException) {
                                0L
                            }
                        }
                        savedPostureTimestamp = postureSettings.lastUpdateTime

                        val hashSettings = dataManager.getOrCreate(owner.context)
                        if (hashSettings.metadataHash == null) {
                            hashSettings.metadataHash = hashSettings.readPref(hashSettings.context, hashSettings.mdHashKey)
                        }
                        metadataHash = hashSettings.metadataHash

                        isRegionActive = true
                    }

                    // Only with a known data center is the entry stored, the region recorded as
                    // last region and the app marked trusted.
                    datacenter?.let { region ->
                        val regionsSettings = dataManager.getOrCreate(owner.context)
                        // Locks the shared settings object so that, for any code locking the same
                        // object, the read, update and store of the regions map happen as one
                        // step.
                        synchronized(regionsSettings) {
                            val regionsMap = regionsSettings.regionsMap
                            regionsMap[region] = regionData
                            regionsSettings.storeRegionsMap(regionsMap)
                        }

                        val lastRegionSettings = dataManager.getOrCreate(owner.context)
                        lastRegionSettings.lastRegion = region
                        PreferencesManager.getInstance()
                            .storeEncrypted(lastRegionSettings.context, lastRegionSettings.lastRegionKey, region.name)

                        dataManager.getOrCreate(owner.context).isApplicationTrusted = true
                    }
                }
            }
            owner.state = 3
        }

        // Runs for every state, so data_version becomes 3 even when owner.state was not 2.
        PreferencesManager.getInstance().storeEncrypted(owner.context, "data_version", "3")
    }
}
