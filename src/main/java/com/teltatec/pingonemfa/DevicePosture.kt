/*
 * Holds one device posture entry: its type, data string and metadata.
 */
package com.teltatec.pingonemfa

data class DevicePosture(val type: String,val data: String , val metadata: DevicePostureMetadata)
