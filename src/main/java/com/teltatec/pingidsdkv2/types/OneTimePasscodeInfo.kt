package com.teltatec.pingidsdkv2.types

/**
 * The current one-time passcode, the time its window ends and the window size in seconds.
 */
data class OneTimePasscodeInfo(val code: String?, val endMillis: Long, val windowSize: Int)
