/*
 * Device posture request that adds the nonce, posture, package name and certificate digests to the
 * base fields. Region is @Transient, so Gson leaves it out of the JSON.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName

class DevicePostureRequest(context: Context, @Transient internal var region: Region?) : BaseRequest(context) {
    @SerializedName("nonce")
    var nonce: String? = null

    @SerializedName("posture")
    var posture: DevicePosture? = null

    private var random: String? = null

    @SerializedName("apkPackageName")
    private val apkPackageName: String = context.packageName

    @SerializedName("apkCertificateDigestSha256")
    private val apkCertificateDigestSha256: JsonArray = AppCertificateUtils.getAppCertificateDigests(context)

    override val requestType: String
        get() = "devicePosture"

    override val servicePostfix: String
        get() = "/devicePosture"

    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = true

    fun setRandom(random: String) {
        this.random = random
    }

    /**
     * Replaces the random jti assigned when the base was constructed.
     */
    fun setRequestId(jti: String) {
        super.jti = jti

    }
}
