/*
 * Trust request for the /trust service, flagged to update the database on success; region is
 * lateinit and must be assigned before it is read.
 */
package com.teltatec.pingonemfa

import android.content.Context

class TrustRequest(context: Context) : BaseRequest(context) {

    private val mobileDevice: DeviceRegistration = DeviceRegistration(context)
    private val metadata: MetaData = MetaData(context)

    lateinit var region: String

    override val requestType = "trust"

    override val servicePostfix: String get() {
        return "/trust"
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return true
    }
}
