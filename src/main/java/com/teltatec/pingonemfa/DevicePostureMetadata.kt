/*
 * Posture timing values; clock defaults to the epoch milliseconds at construction.
 */
package com.teltatec.pingonemfa

data class DevicePostureMetadata(val playTimer: Float, val detectionDelta: Int, val clock: Long = System.currentTimeMillis())
