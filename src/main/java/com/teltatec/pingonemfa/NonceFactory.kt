/*
 * Builds a Nonce from 128 secure random bytes, the application id, a device id and a fresh UUID.
 * The four values are joined by commas and hashed with SHA-256 into lowercase hex. The random
 * string and the UUID are returned alongside the digest.
 */
package com.teltatec.pingonemfa

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.UUID

object NonceFactory {
    fun createNonce(context: Context): Nonce {
        val random = ByteArray(128)
        val randomBase64: String
        val secureRandom = SecureRandom()
        secureRandom.nextBytes(random)
        // NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_'; 128 bytes encode to
        // 172 characters.
        randomBase64 = Base64.encodeToString(random, Base64.NO_WRAP or Base64.URL_SAFE)
        val applicationId = DeviceInfo.getDeviceId(context)
        val dataManager = DataManager.instance.getOrCreate(context)
        // Prefers the globalId stored after trust is established, falling back to mobileDeviceId
        // while it is null.
        val deviceId = dataManager.globalId ?: dataManager.mobileDeviceId
        val jti = UUID.randomUUID().toString()
        val fulldata = "$randomBase64,$applicationId,$deviceId,$jti"
        val digestHex: String
        // Hex-encoded SHA-256 digest of the combined values; empty if SHA-256 is unavailable
        digestHex = try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(fulldata.toByteArray(StandardCharsets.UTF_8))
            val hexString = StringBuilder()
            for (b in hash) {
                // Formatter treats a negative byte as unsigned, so -1 becomes "ff"; every byte
                // yields two characters, giving 64 for the 32-byte hash.
                val hex = String.format("%02x", b)
                hexString.append(hex)
            }
            hexString.toString()
        } catch (ignored: NoSuchAlgorithmException) {
            ignored.printStackTrace()
            return Nonce("", randomBase64, jti)
        }
        return Nonce(digestHex, randomBase64, jti)
    }
}
