/*
 * Support JWT claims: jti is a random UUID and exp lies 120 seconds after construction; callers
 * fill in the other fields before serializing.
 */
package com.teltatec.pingonemfa

import java.time.Instant
import java.util.UUID

internal class SupportJwtPayload : JsonSerializableModel() {
    private val jti = UUID.randomUUID().toString()
    private val exp = Instant.now().epochSecond + 120
    var sha256: String? = null
    var fnp: String? = null
    var kid: String? = null
    var dvc: String? = null
    var iss: String? = null
    var globalId: String? = null
    var universalTrustJwt: String? = null
    var supportId: String? = null
    private val iat = System.currentTimeMillis()
}
