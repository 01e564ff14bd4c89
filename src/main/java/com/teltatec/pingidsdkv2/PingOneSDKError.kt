package com.teltatec.pingidsdkv2

/**
 * An error reported by the SDK: a code from [com.teltatec.pingidsdkv2.error.PingOneSDKErrorType],
 * its message, and diagnostic details in [userInfo].
 */
class PingOneSDKError(val code: Int, val message: String) {
    val userInfo: MutableMap<String, String?> = HashMap()

    override fun toString(): String = "PingOneSDKError(code=$code, message=$message, userInfo=$userInfo)"
}
