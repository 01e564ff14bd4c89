/*
 * Holds key rotation verification claims and serializes them with Gson, which writes every
 * property plus the private jti, exp and encPublicKeyAlg fields, omitting nulls by default.
 */
package com.teltatec.pingonemfa

import java.time.Instant
import java.util.UUID

data class KeyRotationVerification(
    var publicKey: String,
    var publicKeyAlg: String,
    var publicKeyId: String,
    var encPublicKey: String,
    var encPublicKeyChallenge: String,
    var fnp: String,
    var universalTrustJwt: String?,
    var kid: String,
    var iss: String? = null,
    var dvc: String? = null,
) {
    /**
     * Set when each instance is built, so copy() yields fresh jti and exp, and neither affects
     * equals or hashCode.
     */
    private val jti = UUID.randomUUID().toString()

    // expires 2 minutes after creation
    private val exp = Instant.now().epochSecond + 120

    private val encPublicKeyAlg = "RSA"

    fun toJsonString(): String {
        val serializer = com.google.gson.Gson()
        return serializer.toJson(this)
    }

    /**
     * Leaves out jti, exp and encPublicKeyAlg.
     */
    override fun toString(): String {
        return "KeyRotationVerificationString(publicKey=$publicKey, publicKeyAlg=$publicKeyAlg, publicKeyId=$publicKeyId, " +
                "encPublicKey=$encPublicKey, encPublicKeyChallenge=$encPublicKeyChallenge, " +
                "fnp=$fnp, universalTrustJwt=$universalTrustJwt, kid=$kid, iss=$iss, dvc=$dvc)"
    }
}
