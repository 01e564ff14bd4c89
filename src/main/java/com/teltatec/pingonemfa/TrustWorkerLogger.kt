/*
 * Supplies an SLF4J logger named after the given worker's runtime class, created on every call.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.startup.TrustWorker
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class TrustWorkerLogger(private val worker: TrustWorker) :
    () -> Logger {
    override fun invoke(): Logger = LoggerFactory.getLogger(worker.javaClass)
}
