/*
 * Describes the steps of a remote-notification test. The mutable fields hold one step's name,
 * description, outcome and advice. TestResult grades the step, and TestType supplies each step's
 * fixed texts.
 */
package com.teltatec.pingidsdkv2

/**
 * One step of [PingOne.testRemoteNotification] and how it ended.
 */
class NotificationTest {
    var name: String? = null
    var description: String? = null
    var result: TestResult? = null
    var resultsInfo: String? = null

    enum class TestResult { PASS, FAIL, WARNING }

    /**
     * The steps in the order they run; their ordinals index the results array.
     */
    enum class TestType(val testName: String, val testDescription: String, val resultsInfo: String) {
        TEST_PUSH_ALLOWED_BY_SDK("Push allowed by SDK", "Checks that the application allows push notifications", "Call allowPushNotifications(true) to allow them"),
        TEST_DEVICE_TOKEN_WAS_SET("Device token set", "Checks that a push token was given to the SDK", "Call setDeviceToken with the push token"),
        TEST_NOTIFICATIONS_PERMISSION_ENABLED("Notifications permission", "Checks that the user lets the application post notifications", "Grant the notifications permission in the system settings"),
        TEST_NETWORK_CONNECTION("Network connection", "Checks that the device is connected to a network", "Connect the device to a network"),
        /**
         * This is ordinal 4, which matches the literal tests[4] that PushTokenTestCallback writes.
         * Moving or inserting constants ahead of it would put that result in the wrong slot.
         */
        TEST_DEVICE_TOKEN_SENT_TO_SERVER("Device token sent", "Sends the push token to the server and asks for a test notification", "The server did not accept the push token"),
        /**
         * This last step's resultsInfo describes the failure case, as the other constants' texts
         * do.
         */
        TEST_RECEIVED_NOTIFICATION_INFO("Test notification received", "Checks that the test notification reached the device", "No test notification was received")
    }
}
