/*
 * Region-scoped request that carries a claimed authentication code, routed to the
 * "/authenticationCodes" service path, with isDatabaseUpdatedOnSuccess false so a success does not
 * trigger a database update.
 */
package com.teltatec.pingonemfa

import android.content.Context

/** Claim Authentication Code Request  */
internal class ClaimAuthenticationCodeRequest(
    context: Context,
    val code: String,
    region: Region
) : RegionRequest(context, region) {

    override val requestType: String get() {
        return "claimAuthenticationCode"
    }
    override val servicePostfix: String get() {
        return "/authenticationCodes"
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return false
    }
}
