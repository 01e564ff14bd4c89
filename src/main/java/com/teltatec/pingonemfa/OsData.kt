/*
 * Describes the device OS: the type is fixed to ANDROID and the version comes from the build.
 */
package com.teltatec.pingonemfa

import android.os.Build

data class OsData(
    val type: String = "ANDROID",
    val version: String? = Build.VERSION.RELEASE
)
