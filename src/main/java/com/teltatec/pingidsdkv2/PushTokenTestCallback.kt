package com.teltatec.pingidsdkv2

import com.teltatec.pingonemfa.InternalErrorCode
import com.teltatec.pingonemfa.NotificationTestFactory
import com.teltatec.pingonemfa.PingOneErrors
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.ResponseCallback
import com.teltatec.pingonemfa.TestNotificationState

/**
 * Answer to the test-push request. On success the token test passes and the run waits for the test
 * notification; on failure the run ends here with the token test failed.
 */
internal class PushTokenTestCallback(
    private val tests: Array<NotificationTest>,
    private val factory: NotificationTestFactory,
    private val callback: PingOne.PingOneTestRemoteNotificationCallback,
    private val region: Region
) : ResponseCallback {
    override fun onSuccess(response: String?) {
        tests[4] = factory.createTest(NotificationTest.TestType.TEST_DEVICE_TOKEN_SENT_TO_SERVER, NotificationTest.TestResult.PASS)
        SdkFlowCoordinator.logger.info("flow=[TEST_REMOTE_NOTIFICATION] message=\"test 4 is completed successfully\"")
    }

    override fun onError(errorCode: Int, response: String) {
        fail(PingOneErrors.fromServerResponse(errorCode, InternalErrorCode.ERROR_SERVER_ERROR_UPDATE, response, region))
    }

    override fun onException(throwable: Throwable) {
        fail(PingOneErrors.fromThrowableForRegion(throwable, region))
    }

    private fun fail(error: PingOneSDKError) {
        TestNotificationState.isTestRunning = false
        callback.onComplete(NotificationTest.TestResult.FAIL, tests, error)
    }
}
