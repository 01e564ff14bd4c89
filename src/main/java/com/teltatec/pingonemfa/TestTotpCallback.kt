/*
 * Handles the response to a TOTP test request for a TotpHandler. A completed authenticator status
 * enables TOTP in preferences; every other outcome is only logged through the owner's logger.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel
import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse

internal class TestTotpCallback(private val owner: TotpHandler, private val context: Context) : ResponseCallback {

    override fun onException(throwable: Throwable) {
        // Exceptions are mapped to an SDK error only to log its message; nothing is rethrown.
        val error = PingOneErrors.fromThrowable(throwable)
        owner.logger.info(error.message)
    }

    override fun onSuccess(response: String) {
        owner.logger.info("flow=[TEST_TOTP] message=\"received successful response\"")
        val authenticatorResponse = com.google.gson.Gson().fromJson(response, AuthenticatorModel::class.java)
        // A null parse result, such as one from an empty body, is ignored without logging.
        authenticatorResponse?.let {
            if (EnumAuthenticatorResponse.AuthenticatorStatus.completed == it.status) {
                PreferencesManager.getInstance().enableTotp(context)
            } else {
                owner.logger.info(
                    "flow=[TEST_TOTP] message=\"testTOTP FAILED with error: ${it.errorMessage}\""
                )
            }
        }
    }

    override fun onError(code: Int, response: String) {
        owner.logger.info("testTOTP.onFailure with code: $code")
    }


}
