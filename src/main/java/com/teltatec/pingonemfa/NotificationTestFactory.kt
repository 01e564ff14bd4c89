/*
 * Builds a NotificationTest by copying the name, description and results info from the test type
 * and setting the given result.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.NotificationTest
import com.teltatec.pingidsdkv2.NotificationTest.TestResult
import com.teltatec.pingidsdkv2.NotificationTest.TestType

internal object NotificationTestFactory {
    @JvmStatic
    fun createTest(type: TestType, result: TestResult): NotificationTest {
        val test = NotificationTest()
        test.name = type.testName
        test.description = type.testDescription
        test.result = result
        test.resultsInfo = type.resultsInfo
        return test
    }
}
