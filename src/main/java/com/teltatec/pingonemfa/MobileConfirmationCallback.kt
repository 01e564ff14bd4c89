/*
 * Handles the server reply to a user action request. On success it applies any key rotation status
 * for the request's region; on an error or exception it converts the failure into a PingOne error.
 * Each of the three paths ends by completing the SDK callback once.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.Gson
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.communication.models.UserAction

internal class MobileConfirmationCallback(
    private val mobileConfirmationHandler: MobileConfirmationHandler,
    private val userAction: UserAction,
    private val context: Context,
    private val region: Region,
    private val callback: PingOne.PingOneSDKCallback
) : ResponseCallback {
    override fun onSuccess(response: String?) {
        logger().info("flow=[MOBILE_CONFIRMATION] message=\"mobile confirmation request successful for action ${userAction.name}\"")
        val jsonParser = Gson()
        // Gson returns null for a null body, so the safe calls skip rotation. Rotation also runs
        // only when the response carries a status.
        val keyRotationStatusResponse = jsonParser.fromJson(response, KeyRotationStatusResponse::class.java)

        keyRotationStatusResponse?.keyRotationStatus?.let { keyRotationStatus ->
            KeyRotationManager.getOrCreate(context).rotateKeys(region, keyRotationStatus)
        }
        callback.onComplete(null)
    }

    override fun onError(code: Int, response: String) {
        logger().error("flow=[MOBILE_CONFIRMATION] message=\"${userAction.name} authentication failed\"")
        // Map the user action to its internal error code
        val internalErrorCode = if (userAction == UserAction.DENY) {
            InternalErrorCode.ERROR_SERVER_ERROR_DENY
        } else {
            InternalErrorCode.ERROR_SERVER_ERROR_APPROVE
        }

        // Combines the HTTP code, the action-specific internal code and the body, tied to the
        // region the request was sent to.
        val pingOneError = PingOneErrors.fromServerResponse(code, internalErrorCode, response, region)

        callback.onComplete(pingOneError)
    }

    override fun onException(throwable: Throwable) {
        logger().error("flow=[MOBILE_CONFIRMATION] message=\"${userAction.name} authentication failed with exception ${throwable.message}\"")
        // Handle unexpected errors
        callback.onComplete(PingOneErrors.fromThrowableForRegion(throwable, region))
    }

    private fun logger() = mobileConfirmationHandler.logger
}
