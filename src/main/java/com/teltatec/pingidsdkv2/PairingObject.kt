package com.teltatec.pingidsdkv2

/**
 * The pairing key found in an OIDC token, ready to be passed to [PingOne.pair].
 */
data class PairingObject(val pairingKey: String)
