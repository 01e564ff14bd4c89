/*
 * Builds a log label that pairs a method name with the current thread, e.g. "sync: main".
 */
package com.teltatec.pingonemfa

internal object MethodTrace {

    fun formatWithThreadName(methodName: String): String {
        return "$methodName: ${Thread.currentThread().name}"
    }
}
