/*
 * Per-region key and token state; only the constructor values take part in data-class equality,
 * hashing and copy.
 */
package com.teltatec.pingonemfa

data class RegionData(
    val regionPublicKey: String?,
    var regionJwt: String?,
    var regionJwtJti: String?
) {
    var isRegionActive: Boolean = false
    var savedPostureTimestamp: Long? = null
    var metadataHash: String? = null
}
