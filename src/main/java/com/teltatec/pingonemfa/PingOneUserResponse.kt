package com.teltatec.pingonemfa

import com.google.gson.JsonArray

/**
 * One region's answer to a DeviceInfoRequest. All parameters have defaults, so Gson uses the
 * no-arg constructor and a field the answer leaves out stays null (false for the posture flag).
 */
data class PingOneUserResponse(
    val users: JsonArray? = null,
    val universalTrustJwt: String? = null,
    val globalId: String? = null,
    val regionJwt: String? = null,
    val regionJwtJti: String? = null,
    val shouldInvalidatePosture: Boolean = false,
    val devices: List<ActivityRecord>? = null,
    val totp: OTPModel? = null,
    val keyRotationStatus: String? = null
) : BaseResponse()
