/*
 * Supplies an SLF4J logger named after the owning TotpHandler's runtime class.
 */
package com.teltatec.pingonemfa

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class TotpHandlerLogger(private val owner: TotpHandler) : Function0<Logger> {
    override fun invoke(): Logger {
        return LoggerFactory.getLogger(owner.javaClass)
    }
}
