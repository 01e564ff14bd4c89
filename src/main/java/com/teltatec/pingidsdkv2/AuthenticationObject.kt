package com.teltatec.pingidsdkv2

import com.google.gson.JsonArray

/**
 * An authentication claimed with an authentication code, and the region that answered it.
 */
data class AuthenticationObject(
    val id: String?,
    val code: String?,
    val clientContext: String?,
    val status: String?,
    val userApproval: String?,
    val users: JsonArray?,
    val region: String
)
