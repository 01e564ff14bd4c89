/*
 * Names the app by its bundle id, which MobilePayload fills with the package name.
 */
package com.teltatec.pingonemfa

data class MobilePayloadApplicationModel(val bundleId: String)
