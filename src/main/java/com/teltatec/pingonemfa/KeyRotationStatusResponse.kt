package com.teltatec.pingonemfa

/**
 * Server answer that may carry a key rotation order.
 */
data class KeyRotationStatusResponse(
    val keyRotationStatus: String?
) : BaseResponse()
