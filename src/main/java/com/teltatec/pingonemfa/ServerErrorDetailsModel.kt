/*
 * Mutable holder for one server error detail: code, target, message and an optional inner error,
 * all nullable.
 */
package com.teltatec.pingonemfa

data class ServerErrorDetailsModel(var code: String? = null,
                                   var target: String? = null,
                                   var message: String? = null,
                                   var innerError: ServerInnerErrorModel? = null)
