/*
 * Describes the region-scoped request that finalizes one pairing, addressed by pairing id under
 * /pairings, and marks success as updating the database.
 */
package com.teltatec.pingonemfa

import android.content.Context

internal open class FinalizePairingRequest(context: Context, region: Region, private val pairingId: String, private val otp: String?)
    : RegionRequest(context, region) {

    override val servicePostfix : String
        get() = "/pairings/" + pairingId

    override val requestType: String
        get() = "finalizePairing"

    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = true
}
