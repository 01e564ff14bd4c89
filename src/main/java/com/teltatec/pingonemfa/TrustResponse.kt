/*
 * Trust answer read by Gson; any field may be null when absent.
 */
package com.teltatec.pingonemfa

data class TrustResponse(
    val serverPublicKey: String?,
    val globalId: String?,
    val universalTrustJwt: String? = null
) : BaseResponse()
