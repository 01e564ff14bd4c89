/*
 * Region request that carries a user action. Its service path is the url taken from the push, and
 * a successful reply does not update the database.
 */
package com.teltatec.pingonemfa

import android.content.Context

class UserActionRequest(context: Context, region: Region): RegionRequest(context, region) {

    fun setNumberMatching(numberMatching: Int) {
        this.numberMatching = NumberMatching(numberMatching)
    }

    /**
     * Read by servicePostfix, which throws if the property is accessed before it is assigned.
     */
    lateinit var url: String
    var action: String? = null
    var method: String? = null
    var numberMatching: NumberMatching? = null
    override val requestType get() = "user_action"

    override val servicePostfix: String get() {
        return this.url
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return false
    }
}
