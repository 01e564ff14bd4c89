/*
 * Region-bound testPushToken request to the /testPushToken service that leaves the database
 * untouched on success and carries an optional push token.
 */
package com.teltatec.pingonemfa

import android.content.Context

class PushTokenTestRequest(context: Context, region: Region) :
    RegionRequest(context, region) {

    override val requestType = "testPushToken"

    override val servicePostfix: String get() {
        return "/testPushToken"
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return false
    }

    /**
     * The device's push token; null until assigned.
     */
    var pushToken: String? = null
}
