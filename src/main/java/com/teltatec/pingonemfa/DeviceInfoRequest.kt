/*
 * Sets up a request to the /deviceInfo path, typed as devices, that leaves the local database
 * unchanged on success.
 */
package com.teltatec.pingonemfa

import android.content.Context

internal class DeviceInfoRequest(context: Context) : BaseRequest(context) {
    override val servicePostfix: String
        get() = "/deviceInfo"
    override val requestType: String
        get() = "devices"
    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = false

    var regionJwtJti: String? = null
}
