/*
 * Builds a JSON payload describing this app install and device from the state DataManager holds
 * when the payload is constructed. Gson serializes the whole instance except the transient
 * context, so the output carries the app metadata, the device and install ids, the key id, the
 * user token, a fresh jti and the exp expiry.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID

data class MobilePayload(@field:Transient private val context: Context) {
    val metadata: MobilePayloadMetaData = MobilePayloadMetaData(
        MobilePayloadApplicationModel(context.packageName)
    )
    val fnp: String = DeviceInfo.getDeviceId(context)
    val iss: String? = DataManager.instance.getOrCreate(context).installedAppId
    val dvc: String? = DataManager.instance.getOrCreate(context).mobileDeviceId
    /**
     * Each payload gets its own random UUID as jti.
     */
    val jti: String = UUID.randomUUID().toString()
    /**
     * These fields are private, but Gson reads fields directly, so kid and universalTrustJwt still
     * appear in the JSON.
     */
    private val kid: String? = DataManager.instance.getOrCreate(context).signingKeyId
    private val universalTrustJwt: String? = DataManager.instance.getOrCreate(context).userTokenJwt

    // Expires two minutes after creation
    val exp: Long = Instant.now().epochSecond + 120

    fun toJsonString(): String {
        val parser = Gson()
        return parser.toJson(this)
    }
}
