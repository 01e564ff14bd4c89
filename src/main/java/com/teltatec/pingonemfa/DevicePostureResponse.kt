/*
 * Server posture expiry; reads as 0 when the field is absent.
 */
package com.teltatec.pingonemfa

data class DevicePostureResponse(val postureExpirationTime: Long = 0L)
