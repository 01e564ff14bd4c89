package com.teltatec.pingonemfa

import android.content.Context
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds a lazily created logger instance.
 */
internal class LoggerHolder(context: Context) {
    val logger: Lazy<Logger> = lazy {
        LoggerFactory.getLogger(this::class.java)
    }
}
