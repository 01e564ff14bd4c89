package com.teltatec.pingonemfa

import android.content.Context

/** Claim Authentication Code Request  */
internal class ClaimAuthenticationCodeRequest(
    context: Context,
    val code: String,
    region: Region
) : RegionRequest(context, region) {

    override fun getRequestType(): String {
        return "claimAuthenticationCode"
    }
    override fun getServicePostfix(): String {
        return "/authenticationCodes"
    }

    override fun isDatabaseUpdatedOnSuccess(): Boolean {
        return false
    }
}
