/*
 * Captures device, OS, app and permission details at construction and serializes them with Gson;
 * the @Transient context is skipped.
 */
package com.teltatec.pingonemfa

import android.content.Context
import android.os.Build
import java.util.Locale

data class MetaData(@Transient val context: Context) {
    val os = OsData()
    val model = MobileModelData()
    val application = AppInfo(context)
    val permissions = DevicePermissions(context)
    val manufacturer = Build.MANUFACTURER
    /**
     * Only settable inside the class and never assigned here, so it stays null.
     */
    var name: String? = null
        private set
    val apiVersion = "2.0"
    val lockEnabled = true
    val sdkVersion = "2.0.0(9237)"
    val locale = Locale.getDefault().toLanguageTag()

    fun toJsonString(): String {
        return com.google.gson.Gson().toJson(this)
    }
}
