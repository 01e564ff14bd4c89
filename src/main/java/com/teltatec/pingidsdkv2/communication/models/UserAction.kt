package com.teltatec.pingidsdkv2.communication.models

/**
 * The user's answer to an authentication request, sent by its name.
 */
enum class UserAction {
    APPROVE, DENY
}
