package com.teltatec.pingonemfa

import org.slf4j.LoggerFactory
import s1.b_2
import s1.k_2

class SctLogger : b_2 {
    private val logger = LoggerFactory.getLogger(SctLogger::class.java)

    override fun log(host: String, result: k_2) {
        // Logged at debug level, so output appears only when debug is enabled.
        logger.debug("flow=[SCT_VERIFICATION], host={}, result={}", host, result)
    }
}
