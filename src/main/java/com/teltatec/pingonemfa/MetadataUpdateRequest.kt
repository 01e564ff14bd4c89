/*
 * Request of type "update_metadata" posted to "/metadata" that carries device metadata built from
 * the context and marks the database updated on success.
 */
package com.teltatec.pingonemfa

import android.content.Context

internal class MetadataUpdateRequest(context: Context, @field:Transient val currentMetadataHash: String) :
    BaseRequest(context) {
    val metadata: MetaData = MetaData(context)
    override val requestType: String
        get() = "update_metadata"
    override val servicePostfix: String
        get() = "/metadata"
    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = true
}
