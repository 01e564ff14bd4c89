/*
 * Acts as a function that returns an SLF4J logger named for the owning handler's runtime class
 * each time it is called.
 */
package com.teltatec.pingonemfa

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class DeviceInfoHandlerLogger(private val owner: DeviceInfoHandler) :
    () -> Logger {

    override fun invoke(): Logger = LoggerFactory.getLogger(owner::class.java)
}
