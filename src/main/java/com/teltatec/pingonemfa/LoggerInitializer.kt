/*
 * Lazy initializer that creates an SLF4J logger named after the owning MetadataUpdater's runtime
 * class.
 */
package com.teltatec.pingonemfa

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class LoggerInitializer(val owner: MetadataUpdater) :
    () -> Logger {
    override fun invoke(): Logger {
        return LoggerFactory.getLogger(owner.javaClass)
    }
}
