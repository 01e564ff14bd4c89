package com.teltatec.pingonemfa

/**
 * Response object for updatePublicKey.
 */
data class UpdatePublicKeyResponse(
    val encPublicKeyChallengeEncrypted: String,
    val universalTrustJwt: String?
) : BaseResponse()
