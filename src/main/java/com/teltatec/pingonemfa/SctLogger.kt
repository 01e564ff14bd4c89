/*
 * Certificate transparency logger that writes each host's verification result at debug level under
 * the SCT_VERIFICATION flow tag.
 */
package com.teltatec.pingonemfa

import org.slf4j.LoggerFactory
import com.appmattus.certificatetransparency.CTLogger
import com.appmattus.certificatetransparency.VerificationResult

class SctLogger : CTLogger {
    private val logger = LoggerFactory.getLogger(SctLogger::class.java)

    override fun log(host: String, result: VerificationResult) {
        logger.debug("flow=[SCT_VERIFICATION], host={}, result={}", host, result)
    }
}
