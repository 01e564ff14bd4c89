/*
 * Holds an OTP secret and its window step size, both optional.
 */
package com.teltatec.pingonemfa

data class OTPModel(
    val secret: String? = null,
    val windowStepSize: Int = 0
)
