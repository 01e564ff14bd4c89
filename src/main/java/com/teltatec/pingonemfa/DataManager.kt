package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.EnumMap
import n9.d_2
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds device and region values kept in encrypted preferences. Each getter caches its value after
 * the first read and reads disk only while the cached field is null, so a value that is absent on
 * disk is read again on every call.
 */
class DataManager(@JvmField val context: Context) {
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
    @JvmField
    var applicationPaired: Boolean
    @JvmField
    var applicationTrusted: Boolean

    // in-memory cache
    @JvmField
    var cachedString: String? = null
    @JvmField
    var gcpn: String? = null
    @JvmField
    var globalId: String? = null
    @JvmField
    var installedAppId: String? = null
    @JvmField
    var jwtSa: String? = null
    @JvmField
    var jwtSaKeyHolder: String? = null
    @JvmField
    var mdHash: String? = null

    @JvmField
    var mobileDeviceId: String? = null
    @JvmField
    var fcmRegistrationToken: String?  = null
    @JvmField
    var lastSyncTime: Long? = null
    @JvmField
    var lastUpdateTime: Long? = null
    @JvmField  var spk: String? = null
    @JvmField  var ecKeyPairSa: String? = null
    @JvmField  var rsaKeyPairSa: String? = null
    @JvmField  var userTokenJwt: String? = null
    @JvmField  var region: Region? = null
    @JvmField  var firstRegion: Region? = null
    @JvmField  var lastRegion: Region? = null

    /**
     * Replaced in init by the map loaded from storage.
     */
    @JvmField
    var regionsMap = EnumMap<Region, RegionData>(
        Region::class.java
    )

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

        // The flags are read from disk only here; isPaired and isTrusted return these fields
        // without reading disk again.
        applicationPaired =
            "paired" == readPref(context, "application_status")
        applicationTrusted =
            "trusted" == readPref(context, "application_status_trusted")
        regionsMap = loadRegionsMap(context)
    }

    fun getGcpn(): String? {
        if (gcpn == null) {
            gcpn = readPref(context, gcpnKey)
        }
        return gcpn
    }

    fun getGlobalId(): String? {
         if (globalId == null) {
            globalId = readPref(context, globalIdKey)
        }
        return globalId
    }

    fun getInstalledAppId(): String? {
         if (installedAppId == null) {
            installedAppId = readPref(context, installedAppIdKey)
        }
        return installedAppId
    }

    fun getJwtSa(): String? {
         if (jwtSa == null) {
            jwtSa = readPref(context, jwtSaKey)
        }
        return jwtSa
    }

    /**
     * The algorithm is chosen by whether jwtSa exists: without it the RSA key name is used,
     * otherwise the EC one. A key name that is null, empty or still the default falls back to the
     * mobile device id. For example, with no jwtSa and the RSA name left at "P14CPKeyRSA", the
     * result is getMobileDeviceId().
     */
    val signingKeyId: String?
        get() {
            var result: String? = null
            val alg = if (getJwtSa() == null) "RS256" else "ES256"
            if (alg == "RS256") {
                if (getRsaKeyPairSa() == null || getRsaKeyPairSa()!!.isEmpty() || getRsaKeyPairSa() == defaultRsaKeyName) {
                    result = getMobileDeviceId()
                } else {
                    result = getRsaKeyPairSa()
                }
            } else if (alg == "ES256") {
                if (getEcKeyPairSa() == null || getEcKeyPairSa()!!.isEmpty() || getEcKeyPairSa() == defaultEcKeyName) {
                    result = getMobileDeviceId()
                } else {
                    result = getEcKeyPairSa()
                }
            }
            return result
        }

    /**
     * A missing stored name is replaced by defaultEcKeyName and cached, so this never returns
     * null.
     */
    fun getEcKeyPairSa(): String? {
        if (ecKeyPairSa == null) {
            ecKeyPairSa = readPref(context, ecKeyPairSaKey)
        }
        if (ecKeyPairSa == null) {
            ecKeyPairSa = defaultEcKeyName
        }
        return ecKeyPairSa
    }

    /**
     * A missing stored name is replaced by defaultRsaKeyName and cached, so this never returns
     * null.
     */
    fun getRsaKeyPairSa(): String? {
        if (rsaKeyPairSa == null) {
            rsaKeyPairSa = readPref(context, rsaKeyPairSaKey)
        }
        if (rsaKeyPairSa == null) {
            rsaKeyPairSa = defaultRsaKeyName
         }
        return rsaKeyPairSa
    }

    fun getLastRegion(): Region? {
        if (lastRegion == null) {
            val region = readPref(context, lastRegionKey)
            if (region != null) {
                var temp: Region? = null
                try {
                    temp = Region.valueOf(region)
                } catch (e: IllegalArgumentException) {
                    // an unknown stored name leaves the region unset
                }
                // A null here keeps the cache empty, so an unparsable stored name is read and
                // parsed again on every call.
                lastRegion = temp
            }
        }
        return lastRegion
    }

    fun getRegion(): Region? {
        if (region == null) {
            val storedRegion = readPref(context, regionKey)
            if (storedRegion != null) {
                var theRegion: Region? = null
                try {
                    theRegion = Region.valueOf(storedRegion)
                } catch (e: IllegalArgumentException) {
                    // an unknown stored name leaves the region unset
                }
                // As with the last region, a null result is not cached and the next call reads
                // disk again.
                region = theRegion
            }
        }
        return region
    }

    fun getMobileDeviceId(): String? {
        if (mobileDeviceId == null) {
            mobileDeviceId = readPref(context, mobileDeviceIdKey)
        }
        return mobileDeviceId
    }

    /**
     * EnumMap.clone is shallow: callers can add or remove entries without touching the cache, but
     * the RegionData values are shared.
     */
    fun getRegionsMap(): EnumMap<Region, RegionData> {
        val regionsMap1 = regionsMap.clone()
        return regionsMap1
    }

    fun getFcmRegistrationToken(): String? {
        if (fcmRegistrationToken == null) {
            fcmRegistrationToken =
                readPref(context, fcmRegistrationTokenKey)
        }
        return fcmRegistrationToken
    }

    fun getSpk(): String? {
        if (spk == null) {
            spk = readPref(context, spkKey)
        }
        return spk
    }

    fun getFirstRegion(): Region? {
        if (firstRegion == null) {
            val storedRegion =
                readPref(context, firstRegionKey)
            if (storedRegion != null) {
                var region: Region? = null
                try {
                    region = Region.valueOf(storedRegion)
                } catch (iex: IllegalArgumentException) {
                    // an unknown stored name leaves the region unset
                }
                firstRegion = region
            }
        }
        return firstRegion
    }

    fun getUserTokenJwt(): String? {
        if (userTokenJwt == null) {
            userTokenJwt = readPref(context, userTokenJwtKey)
        }
        return userTokenJwt
    }

    val isPaired: Boolean
        get() = applicationPaired

    val isTrusted: Boolean
        get() = applicationTrusted

    /**
     * Only the last region is consulted; the result is null when there is no last region or no
     * data stored for it.
     */
    val regionJwt: String?
        get() {
            var out: String? = null
            if (getLastRegion() != null && regionsMap[getLastRegion()!!] != null) {
                out = regionsMap[getLastRegion()!!]?.regionJwt
            }
            return out
        }

    /**
     * Untrusting stores an empty string rather than removing the value; on the next start any
     * value other than "trusted" reads as not trusted.
     */
    fun setApplicationTrusted(trusted: Boolean) {
        this.applicationTrusted = trusted
        SecureStorageUtils.saveSecureValue(
            context,
            applicationStatusTrustedKey,
            if (trusted) "trusted" else ""
        )
    }

    fun setGlobalId(globalId1: String?) {
        this.globalId = globalId1
        SecureStorageUtils.saveSecureValue(context, globalIdKey, globalId1)
    }

    fun setInstalledAppId(installedAppId1: String?) {
        this.installedAppId = installedAppId1
        SecureStorageUtils.saveSecureValue(context, installedAppIdKey, installedAppId1)
    }

    fun setMobileDeviceId(mobileDeviceId1: String?) {
        this.mobileDeviceId = mobileDeviceId1
        SecureStorageUtils.saveSecureValue(context, mobileDeviceIdKey, mobileDeviceId1)
    }

    /**
     * A null region clears only the memory copy and leaves the stored name, so the next getRegion
     * call reads the old region back from disk.
     */
    fun setRegion(region1: Region?) {
        this.region = region1
        if (region1 != null) {
            SecureStorageUtils.saveSecureValue(context, regionKey, region1.name)
        }
    }

    fun setUserTokenJwt(userTokenJwt1: String?) {
        this.userTokenJwt = userTokenJwt1
        SecureStorageUtils.saveSecureValue(context, userTokenJwtKey, userTokenJwt1)
    }

    /**
     * Only the key is logged, never the value that is read.
     */
    fun readPref(
        context: Context,
        key: String?
    ): String? {
        logger.debug("""message="reading value from disk by shared preferences key $key"""")
        return  PreferencesManager.getInstance().getDecryptedValue(context, key)
    }

    /**
     * Changes the live map in place, then persists the whole map.
     */
    @Synchronized
    fun putRegionData(
        region: Region, regionData: RegionData
    ) {
        val regionsMap1 = regionsMap
        regionsMap1[region] = regionData
        storeRegionsMap(regionsMap1)
    }

    fun storeRegionsMap(regionsMap1: EnumMap<Region, RegionData>) {
        this.regionsMap = regionsMap1
        // An empty map is never written, so emptying the map leaves the previous JSON on disk, and
        // loadRegionsMap reads it back on the next start.
        if (!regionsMap1.isEmpty()) {
            logger.debug("""message="storing regions data map to the encrypted shared preferences"""")

            val jsonString = d_2().r(regionsMap1)
            SecureStorageUtils.saveSecureValue(context, regionsKey, jsonString)
        }
    }

    fun loadRegionsMap(context: Context): EnumMap<Region, RegionData> {
        val regionsJsonString = readPref(context, regionsKey)
        // With no stored JSON the result is an empty map.
        val loadedRegionsMap: EnumMap<Region, RegionData> = if (regionsJsonString == null) {
            EnumMap(
                Region::class.java
            )
        } else {
            // The TypeToken keeps the generic key and value types that erasure would drop, so the
            // JSON is read back with Region keys and RegionData values.
            val mapType: Type =
                object : TypeToken<EnumMap<Region, RegionData>>() {}.type

            d_2().j(regionsJsonString, mapType)
        }

        return loadedRegionsMap
    }

    /**
     * Shared holder through which other classes get a DataManager for a context.
     */
    companion object {
        @JvmField
        val instance = DeviceRequestHolder()
    }
}
