package com.teltatec.pingonemfa

import android.content.Context

/**
 * Moves a device of the older SDK over: carries its old device id, a JWT signed with its old key
 * and, as a pairing does, the device's new keys. dataCenter is transient, so Gson leaves it out
 * of the body; it only picks the region.
 */
internal class MigrationRequest(context: Context) : BaseRequest(context) {
    @Transient
    var dataCenter: Region? = null
    var deviceId: String? = null
    var signedMigrationJWT: String? = null
    private val mobileDevice = DeviceRegistration(context)

    override val servicePostfix: String
        get() = "/migrate"

    override val requestType: String
        get() = "migrate"

    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = true
}
