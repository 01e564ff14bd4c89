/*
 * Supplies the SLF4J logger named after JwtHelper on every invocation.
 */
package com.teltatec.pingonemfa

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal object LoggerSupplier : () -> Logger {
    override fun invoke(): Logger = LoggerFactory.getLogger(JwtHelper::class.java)
}
