package com.teltatec.pingidsdkv2.types

/**
 * The push service that delivers notifications to the device. Stored and sent by its name.
 */
enum class NotificationProvider {
    FCM
}
