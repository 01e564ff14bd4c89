/*
 * Describes the device model; name defaults to this device's Build.MODEL.
 */
package com.teltatec.pingonemfa

import android.os.Build

data class MobileModelData(val id: String? = null, val name: String? = Build.MODEL, val marketingName: String? = null)
