package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.NotificationTest
import com.teltatec.pingidsdkv2.PingOne

/**
 * The running remote-notification test: the caller's callback and the results so far, kept until
 * the test push arrives.
 */
object TestNotificationState {
    @JvmField var testCallback: PingOne.PingOneTestRemoteNotificationCallback? = null
    @JvmField var isTestRunning = false
    lateinit var notificationTests: Array<NotificationTest>
}
