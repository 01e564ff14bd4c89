/*
 * Gson model of a server error body; every field may be null.
 */
package com.teltatec.pingonemfa

internal class ServerErrorResponse(
    val id: String? = null,
    val code: String? = null,
    val message: String? = null,
    var details: Array<ServerErrorDetailsModel>? = null
)
