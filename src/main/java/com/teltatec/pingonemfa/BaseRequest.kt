/*
 * Base for requests that Gson serializes into JSON. At construction it assigns a fresh random jti
 * and an exp 120 seconds after the current epoch second. It then fills device identifiers from
 * DeviceInfo and DataManager.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID

/**
 * Members with custom getters and no backing field, such as the overridden abstract vals, are not
 * serialized.
 */
abstract class BaseRequest(context: Context) {

    var dvc: String? = null

    private var fnp : String? = null

    private var iss : String? = null

    private var universalTrustJwt : String? = null

    abstract val requestType: String

    abstract val servicePostfix: String

    abstract val isDatabaseUpdatedOnSuccess: Boolean

    var kid: String? = null

    var jti: String = UUID.randomUUID().toString()
    val exp = Instant.now().epochSecond + 120 // 2mins

    init {
        fillRequestDataWithContext(context)
    }

    /**
     * This runs from the base init block, so a subclass override executes before that subclass's
     * own properties are initialized. When a user token JWT is stored, dvc and iss stay null.
     */
    open fun fillRequestDataWithContext(context: Context) {
        this.fnp = DeviceInfo.getDeviceId(context)
        this.universalTrustJwt = DataManager.getInstance().getOrCreate(context).userTokenJwt
        if (universalTrustJwt == null) {
            this.dvc = DataManager.getInstance().getOrCreate(context).mobileDeviceId
            this.iss = DataManager.getInstance().getOrCreate(context).installedAppId
        }
    }

    fun toJsonString(): String = Gson().toJson(this)
}
