package com.teltatec.pingidsdkv2.types

/**
 * Authenticator type and status values as the server names them in a finalize-pairing response.
 */
class EnumAuthenticatorResponse {
    enum class AuthenticatorType { one_time_passcode }

    enum class AuthenticatorStatus { completed }
}
