/*
 * Describes the finalize_rotation request sent to /finalizeRotation; a successful response does
 * not update the database.
 */
package com.teltatec.pingonemfa

import android.content.Context

internal class FinalizeRotationRequest(context: Context) : BaseRequest(context) {
    override val servicePostfix: String
        get() = "/finalizeRotation"

    override val requestType: String
        get() = "finalize_rotation"

    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = false
}
