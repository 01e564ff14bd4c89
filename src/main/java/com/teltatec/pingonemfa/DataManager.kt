/*
 * Keeps the pairing state, device identifiers, signing key names and per-region data, with
 * encrypted preferences as the store behind an in-memory copy. Most String and Region properties
 * load lazily: a null backing field triggers readPref, which decrypts through PreferencesManager,
 * and their setters update the field before writing through SecureStorageUtils. The pairing and
 * trust flags and the regions map are read once in init. After that, regionsMap changes in memory
 * and is saved as Gson JSON by putRegionData or storeRegionsMap. Other classes here obtain an
 * instance through the companion's getOrCreate(context) rather than the constructor.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.EnumMap
import com.google.gson.Gson
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DataManager(@JvmField val context: Context) {
    /**
     * Declared ahead of the init block, so it is already set when the readPref calls made from
     * init write their debug log lines.
     */
    @JvmField
    val logger : Logger= LoggerFactory.getLogger(DataManager::class.java)

    // keys
    @JvmField val availableDataCenterKey: String

    @JvmField val gcpnKey: String

    @JvmField  val installedAppIdKey: String

    @JvmField val jwtSaKey: String
    @JvmField val mdHashKey: String

    @JvmField val mobileDeviceFpKey: String
    @JvmField val mobileDeviceIdKey: String
    @JvmField val mobileDeviceMarketNameKey: String
    @JvmField val fcmRegistrationTokenKey: String
    @JvmField  val splstKey: String
    @JvmField  val sptKey: String
    @JvmField  val spkKey: String
    @JvmField  val globalIdKey: String
    @JvmField  val userTokenJwtKey: String
    @JvmField  val regionKey: String
    @JvmField  val firstRegionKey: String
    @JvmField  val lastRegionKey: String
    @JvmField val rsaKeyPairSaKey: String
    @JvmField val ecKeyPairSaKey: String
    @JvmField  val defaultRsaKeyName: String
    @JvmField  val defaultEcKeyName: String
    @JvmField  val regionsKey: String

    @JvmField
    val applicationStatusKey: String
    @JvmField
    val applicationStatusTrustedKey: String
    /**
     * Loaded from the stored status in init. Assigning this field changes memory only and writes
     * nothing to storage.
     */
    @JvmField
    var isApplicationPaired: Boolean
    /**
     * Loaded in init and kept in step with storage only when it is changed through the
     * isApplicationTrusted setter.
     */
    @JvmField
    var applicationTrusted: Boolean

    // in-memory cache
    @JvmField
    var dataCenter: String? = null
    @JvmField
    var metadataHash: String? = null
    @JvmField
    var mdHash: String? = null

    @JvmField
    var lastSyncTime: Long? = null
    @JvmField
    var lastUpdateTime: Long? = null

    /**
     * Init replaces this empty map with the stored one. putRegionData mutates this same instance,
     * so callers who need their own copy should use getRegionsMap.
     */
    @JvmField
    var regionsMap = EnumMap<Region, RegionData>(
        Region::class.java
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order. The properties
     * declared below this block, such as gcpn, get their null initial values after it runs, so
     * anything their getters cached from here would be reset.
     */
    init {

        logger.info("""flow=[ROOT] message="DataManager initialized"""")

        applicationStatusKey = "application_status"
        applicationStatusTrustedKey = "application_status_trusted"
        availableDataCenterKey = "data_center"
        gcpnKey = "gcpn"
        installedAppIdKey = "installed_app_id"
        jwtSaKey = "jwtsa"
        mdHashKey = "mdhash"
        mobileDeviceFpKey = "mobile_device_fp"
        mobileDeviceIdKey = "mobile_device_id"
        mobileDeviceMarketNameKey = "mobile_device_market_name"
        fcmRegistrationTokenKey = "fcm_registration_token"
        splstKey = "splst"
        sptKey = "spt"
        spkKey = "spk"
        globalIdKey = "global_id"
        userTokenJwtKey = "utjwt"
        regionKey = "com.teltatec.pingone.region"
        firstRegionKey = "com.teltatec.pingone.first.region"
        lastRegionKey = "com.teltatec.pingone.last.region"
        rsaKeyPairSaKey = "com.teltatec.pingone.rsakpksa"
        ecKeyPairSaKey = "com.teltatec.pingone.eckpksa"
        defaultRsaKeyName = "P14CPKeyRSA"
        defaultEcKeyName = "P14CKeyEC"
        regionsKey = "com.teltatec.pingone.regions"

        // Only the exact stored strings "paired" and "trusted" count as true; a missing or
        // different value gives false.
        isApplicationPaired =
            "paired" == readPref(context, "application_status")
        applicationTrusted =
            "trusted" == readPref(context, "application_status_trusted")
        regionsMap = loadRegionsMap(context)
    }

    /**
     * A value is cached only once it is non-null, so while nothing is stored every read goes back
     * to readPref. The other lazy properties below follow the same pattern.
     */
    var gcpn: String? = null
        get() {
            if (field == null) {
                field = readPref(context, gcpnKey)
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, gcpnKey, value) }

    var globalId: String? = null
        get() {
             if (field == null) {
                field = readPref(context, globalIdKey)
            }
            return field
        }
        set(value) {
            field = value
            SecureStorageUtils.saveSecureValue(context, globalIdKey, value)
        }

    var installedAppId: String? = null
        get() {
             if (field == null) {
                field = readPref(context, installedAppIdKey)
            }
            return field
        }
        set(value) {
            field = value
            SecureStorageUtils.saveSecureValue(context, installedAppIdKey, value)
        }

    var jwtSa: String? = null
        get() {
             if (field == null) {
                field = readPref(context, jwtSaKey)
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, jwtSaKey, value) }

    /**
     * The algorithm is chosen by whether jwtSa exists: without it the RSA key name is used,
     * otherwise the EC one. A key name that is null, empty or still the default falls back to the
     * mobile device id. For example, with no jwtSa and the RSA name left at "P14CPKeyRSA", the
     * result is mobileDeviceId.
     */
    val signingKeyId: String?
        get() {
            var result: String? = null
            val alg = if (jwtSa == null) "RS256" else "ES256"
            if (alg == "RS256") {
                if (rsaKeyPairSa == null || rsaKeyPairSa!!.isEmpty() || rsaKeyPairSa == defaultRsaKeyName) {
                    result = mobileDeviceId
                } else {
                    result = rsaKeyPairSa
                }
            } else if (alg == "ES256") {
                if (ecKeyPairSa == null || ecKeyPairSa!!.isEmpty() || ecKeyPairSa == defaultEcKeyName) {
                    result = mobileDeviceId
                } else {
                    result = ecKeyPairSa
                }
            }
            return result
        }

    /**
     * Unlike most lazy properties, this never returns null. With nothing stored it yields
     * defaultEcKeyName, cached in memory but not written to storage, and signingKeyId treats that
     * name as unset.
     */
    var ecKeyPairSa: String? = null
        get() {
            if (field == null) {
                field = readPref(context, ecKeyPairSaKey)
            }
            if (field == null) {
                field = defaultEcKeyName
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, ecKeyPairSaKey, value) }

    /**
     * Same fallback as ecKeyPairSa, using defaultRsaKeyName when nothing is stored.
     */
    var rsaKeyPairSa: String? = null
        get() {
            if (field == null) {
                field = readPref(context, rsaKeyPairSaKey)
            }
            if (field == null) {
                field = defaultRsaKeyName
             }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, rsaKeyPairSaKey, value) }

    /**
     * The stored form is the enum constant name written by the setter, and Region.valueOf must
     * match it exactly; a stored name with no matching constant leaves lastRegion null. Setting
     * null passes a null name to storage.
     */
    var lastRegion: Region? = null
        get() {
            if (field == null) {
                val storedRegion = readPref(context, lastRegionKey)
                if (storedRegion != null) {
                    var region: Region? = null
                    try {
                        region = Region.valueOf(storedRegion)
                    } catch (e: IllegalArgumentException) {
                        // an unknown stored name leaves the region unset
                    }
                    field = region
                }
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, lastRegionKey, value?.name) }

    var region: Region? = null
        get() {
            if (field == null) {
                val storedRegion = readPref(context, regionKey)
                if (storedRegion != null) {
                    var theRegion: Region? = null
                    try {
                        theRegion = Region.valueOf(storedRegion)
                    } catch (e: IllegalArgumentException) {
                        // an unknown stored name leaves the region unset
                    }
                    field = theRegion
                }
            }
            return field
        }
        /**
         * A null region clears only the memory copy and leaves the stored name, so the next read
         * of region brings the old region back from disk.
         */
        set(value) {
            field = value
            if (value != null) {
                SecureStorageUtils.saveSecureValue(context, regionKey, value.name)
            }
        }

    var mobileDeviceId: String? = null
        get() {
            if (field == null) {
                field = readPref(context, mobileDeviceIdKey)
            }
            return field
        }
        set(value) {
            field = value
            SecureStorageUtils.saveSecureValue(context, mobileDeviceIdKey, value)
        }

    /**
     * Returns a shallow copy. Callers may add or remove entries without touching the cache, but
     * the RegionData objects themselves are shared.
     */
    fun getRegionsMap(): EnumMap<Region, RegionData> {
        return regionsMap.clone()
    }

    var fcmRegistrationToken: String? = null
        get() {
            if (field == null) {
                field =
                    readPref(context, fcmRegistrationTokenKey)
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, fcmRegistrationTokenKey, value) }

    var spk: String? = null
        get() {
            if (field == null) {
                field = readPref(context, spkKey)
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, spkKey, value) }

    var firstRegion: Region? = null
        get() {
            if (field == null) {
                val storedRegion =
                    readPref(context, firstRegionKey)
                if (storedRegion != null) {
                    var region: Region? = null
                    try {
                        region = Region.valueOf(storedRegion)
                    } catch (iex: IllegalArgumentException) {
                        // an unknown stored name leaves the region unset
                    }
                    field = region
                }
            }
            return field
        }
        set(value) { field = value; SecureStorageUtils.saveSecureValue(context, firstRegionKey, value?.name) }

    var userTokenJwt: String? = null
        get() {
            if (field == null) {
                field = readPref(context, userTokenJwtKey)
            }
            return field
        }
        set(value) {
            field = value
            SecureStorageUtils.saveSecureValue(context, userTokenJwtKey, value)
        }

    val isPaired: Boolean
        get() = isApplicationPaired

    val isTrusted: Boolean
        get() = applicationTrusted

    /**
     * Looks up the RegionData for lastRegion. For example, lastRegion EUROPE with only a
     * NORTH_AMERICA entry gives null, as does an unset lastRegion.
     */
    val regionJwt: String?
        get() {
            var out: String? = null
            if (lastRegion != null && regionsMap[lastRegion!!] != null) {
                out = regionsMap[lastRegion!!]?.regionJwt
            }
            return out
        }

    /**
     * Writes "trusted" or an empty string. Because init counts only "trusted" as true, a false
     * written here also reads back as false on the next construction.
     */
    var isApplicationTrusted: Boolean
        get() = applicationTrusted
        set(trusted) {
            this.applicationTrusted = trusted
            SecureStorageUtils.saveSecureValue(
                context,
                applicationStatusTrustedKey,
                if (trusted) "trusted" else ""
            )
        }

    /**
     * Shared by init and every lazy getter. It logs the key at debug level and returns whatever
     * PreferencesManager decrypts for that key.
     */
    fun readPref(
        context: Context,
        key: String?
    ): String? {
        logger.debug("""message="reading value from disk by shared preferences key $key"""")
        return  PreferencesManager.getInstance().getDecryptedValue(context, key)
    }

    @Synchronized
    fun putRegionData(
        region: Region, regionData: RegionData
    ) {
        val regionsMap1 = regionsMap
        regionsMap1[region] = regionData
        storeRegionsMap(regionsMap1)
    }

    /**
     * Takes the given map over as the cache. An empty map is kept in memory but not written, so
     * the previously stored JSON survives and loadRegionsMap returns it on the next construction.
     */
    fun storeRegionsMap(newRegionsMap: EnumMap<Region, RegionData>) {
        this.regionsMap = newRegionsMap
        if (!newRegionsMap.isEmpty()) {
            logger.debug("""message="storing regions data map to the encrypted shared preferences"""")

            val jsonString = Gson().toJson(newRegionsMap)
            SecureStorageUtils.saveSecureValue(context, regionsKey, jsonString)
        }
    }

    fun loadRegionsMap(context: Context): EnumMap<Region, RegionData> {
        val regionsJsonString = readPref(context, regionsKey)
        val loadedRegionsMap: EnumMap<Region, RegionData> = if (regionsJsonString == null) {
            EnumMap(
                Region::class.java
            )
        } else {
            // The TypeToken keeps the Region and RegionData type arguments, which Gson needs to
            // rebuild the keys as enum constants and the values as RegionData objects.
            val mapType: Type =
                object : TypeToken<EnumMap<Region, RegionData>>() {}.type

            Gson().fromJson(regionsJsonString, mapType)
        }

        return loadedRegionsMap
    }

    /**
     * The instance is held by a LazyHolder built from DataManagerFactory; getInstance and
     * getOrCreate only forward to it.
     */
    companion object {
        @JvmField
        val instance = LazyHolder(DataManagerFactory)
        fun getInstance() = instance
        fun getOrCreate(context: Context) = instance.getOrCreate(context)
    }
}
