/*
 * Supplies an SLF4J logger named after the router's runtime class, looked up again on each call.
 */
package com.teltatec.pingonemfa

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ClientLoggerProvider(private val client: RegionRequestRouter): () -> Logger {

    override fun invoke(): Logger {
        return LoggerFactory.getLogger(client::class.java)
    }
}
