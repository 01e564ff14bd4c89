package com.teltatec.pingonemfa

import android.content.Context

class UserActionRequest(context: Context, region: Region): RegionRequest(context, region) {

    fun setNumberMatching(numberMatching: Int) {
        this.numberMatching = NumberMatchingModel(numberMatching)
    }

    /**
     * Must be set before getServicePostfix is called, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var url: String
    var action: String? = null
    var method: String? = null
    var numberMatching: NumberMatchingModel? = null
    override fun getRequestType() = "user_action"

    override fun getServicePostfix(): String {
        return this.url
    }

    /**
     * A user action response does not update the local database.
     */
    override fun isDatabaseUpdatedOnSuccess(): Boolean {
        return false
    }
}
