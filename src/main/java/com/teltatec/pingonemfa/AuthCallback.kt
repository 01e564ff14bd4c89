/*
 * Turns the outcome of a manual authentication request into one call of the PingOne authentication
 * callback, passing either an AuthenticationObject or a PingOneSDKError with the other argument
 * null. Exceptions and server errors are converted by PingOneErrors together with the region. A
 * pending answer becomes a FAILED_POLICY_REQUIREMENTS error. A successful body is parsed from JSON
 * and copied into the result. Each path writes a log line tagged with the authentication flow
 * before calling back.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.AuthenticationObject
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.google.gson.Gson

internal class AuthCallback(
    private val handler: AuthenticationHandler,
    private val region: Region,
    private val callback: PingOne.PingOneAuthenticationCallback,
) : ResponseCallback {
    override fun onException(throwable: Throwable) {
        handler.value.value.info("flow=[AUTHENTICATION_FLOW] message=\"authentication failed due to exception\"")
        callback.onComplete(
            null,
            PingOneErrors.fromThrowableForRegion(throwable, region)
        )
    }

    override fun onError(code: Int, response: String) {
        handler.value.value.error("flow=[AUTHENTICATION_FLOW] message=\"Failure in communication\"")
        callback.onComplete(
            null,
            PingOneErrors.fromServerResponse(
                code,
                InternalErrorCode.ERROR_SERVER_ERROR_CLAIM_AUTHENTICATION_CODE,
                response,
                region
            )
        )
    }

    override fun onSuccess(response: String) {
        handler.value.value.info("flow=[AUTHENTICATION_FLOW] message=\"Manual Authentication response received\"")
        // The body is read as PendingApproval by Gson; malformed JSON makes Gson throw here,
        // before onComplete is called.
        val pendingApproval = Gson().fromJson(response, PendingApproval::class.java)
        callback.onComplete(
            AuthenticationObject(
                pendingApproval.id,
                pendingApproval.code,
                pendingApproval.clientContext,
                pendingApproval.status,
                pendingApproval.userApproval,
                pendingApproval.users,
                region.name
            ), null
        )
    }

    override fun onPending(serverResponse: String) {
        handler.value.value.info("flow=[AUTHENTICATION_FLOW] message=\"authentication failed due to policy incompliance\"")
        callback.onComplete(
            null,
            PingOneSDKError(
                PingOneSDKErrorType.FAILED_POLICY_REQUIREMENTS.errorCode,
                PingOneSDKErrorType.FAILED_POLICY_REQUIREMENTS.errorMessage
            ).let {
                // These fixed userInfo entries mark the error as coming from the server, with the
                // region and the raw pending response for callers to inspect.
                it.userInfo["type"] = "SERVER"
                it.userInfo["geo"] = region.name
                it.userInfo["httpStatus"] = "417"
                it.userInfo["InternalErrorCode"] = "30028"
                it.userInfo["InternalError"] = serverResponse
                it
            })
    }
}
