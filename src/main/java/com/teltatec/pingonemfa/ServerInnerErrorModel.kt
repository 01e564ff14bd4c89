/*
 * Pairs the actual and expected values of an inner server error.
 */
package com.teltatec.pingonemfa

data class ServerInnerErrorModel(
    val actual: String? = null,
    val expected: String? = null
)
