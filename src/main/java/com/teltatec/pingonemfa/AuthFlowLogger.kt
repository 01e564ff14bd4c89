/*
 * Supplies an SLF4J logger named after the given handler's runtime class, on every call.
 */
package com.teltatec.pingonemfa

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class AuthFlowLogger(private val handler: AuthenticationHandler) :
    () -> Logger {
    override fun invoke(): Logger = LoggerFactory.getLogger(handler.javaClass)
}
