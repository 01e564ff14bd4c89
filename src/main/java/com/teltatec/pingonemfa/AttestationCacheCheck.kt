package com.teltatec.pingonemfa

import android.content.Context
import org.slf4j.LoggerFactory

object AttestationCacheCheck {

    val logger = LoggerFactory.getLogger(AttestationCacheCheck::class.java)

    /**
     * Checks whether the server attestation cache is expired for the given region,
     * or for any stored region when no region is given.
     * @param context Context
     * @param region Region?
     * @return true if the cache is expired or missing; false if it is valid or the cloud project number is not set or invalid
     */
    @JvmStatic
    fun isServerCacheExpired(context: Context, region: Region?): Boolean {
        val config = DataManager.instance.getOrCreate(context)
        val cloudProjectNumber = config.gcpn
        // Without a usable project number attestation cannot run, so the cache is reported as not
        // expired.
        if (cloudProjectNumber.isNullOrBlank()) {
            logger.info("flow=[CHECK_ATTESTATION] message=\"playIntegrity api cloud project number is not set or invalid\"")
            return false
        }
        try {
            // Only checks that the value parses as a Long; the result is discarded.
            cloudProjectNumber.toLong()
        } catch (e: NumberFormatException) {
            logger.info("flow=[CHECK_ATTESTATION] message=\"playIntegrity api cloud project number is not set or invalid\"")
            return false
        }
        if (region != null) {
            val regionPref = config.regionsMap.clone()[region]
            // A region with no entry or no timestamp counts as 0, which is always expired. The
            // timestamp is an expiry time: expired when it is at or before now.
            val expiredTime = regionPref?.savedPostureTimestamp ?: 0L
            return if (expiredTime <= System.currentTimeMillis()) {
                logger.info("flow=[CHECK_ATTESTATION] message=\"server cache is expired or null for requested region {}\"", region.name)
                true
            } else {
                logger.info("flow=[CHECK_ATTESTATION] message=\"server cache is valid\"")
                false
            }
        } else {
            logger.info("flow=[CHECK_ATTESTATION] message=\"check attestation preconditions for multi region request\"")
            val regionMap = config.regionsMap.clone()
            val now = System.currentTimeMillis()
            // One expired region is enough to return true; an empty map returns false.
            for (item in regionMap.keys) {
                val regionPref = regionMap[item]
                val expiredTime = regionPref?.savedPostureTimestamp ?: 0L
                if (expiredTime <= now) {
                    logger.info(
                        "flow=[CHECK_ATTESTATION] message=\"server cache is expired or null for region {}\"",
                        item.name
                    )
                    return true
                }
            }
            logger.info("flow=[CHECK_ATTESTATION] message=\"server cache is valid\"")
        }
        return false
    }
}
