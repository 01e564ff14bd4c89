package com.teltatec.pingonemfa

import android.content.Context
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import org.slf4j.LoggerFactory

class TotpHandler {
    val logger by lazy { LoggerFactory.getLogger(TotpHandler::class.java) }

    /**
     * Save totp configuration data into preferences.
     *
     * @param context the context
     * @param otpModel [OTPModel]
     */
    fun saveTotpModel(context: Context, otpModel: OTPModel) {
        //save parameters to the storage
        logger.debug("flow=[PARSE_TOTP] message=\"parse totp model\"")
        // The step size is stored before the secret is checked, so it is saved even when the
        // secret is null.
        updateWindowStepSize(context, otpModel)
        if (otpModel.secret != null) {
            PreferencesManager.getInstance().storeEncrypted(context, "totp_secret", otpModel.secret)
        } else {
            val errorType = PingOneSDKErrorType.INTERNAL_ERROR
            val error = PingOneSDKError(errorType.errorCode, errorType.errorMessage)
            error.userInfo["InternalErrorCode"] = "30006"
            logger.info(error.message)
        }
    }

    /**
     * Generate device configured time-based code and check it with server.
     *
     * @param context the context
     */
    fun runOtpTest(context: Context) {
        // Stays null when any exception is caught or no window exists; then no check request is
        // sent.
        var otpStr: String? = null
        try {
            otpStr = TotpSecretStore.currentTimeWindow(context)
                ?.windowFor(System.currentTimeMillis())?.code
        } catch (e: MissingSecretException) {
            logger.warn("flow=[TEST_OTP] message=\"unable to parse TOTP, no secret at mobile side\"")
        } catch (e: SecretDecryptException) {
            logger.info("flow=[TEST_OTP] message=\"unable to decrypt TOTP at mobile side\"")
        } catch (e: Exception) {
            logger.error("flow=[TEST_OTP] message=\"unable to parse TOTP\"", e)
        }
        otpStr?.let {
            //check otp code with server
            val otpCheckRequest = OtpCheckRequest(context, it)
            RegionRequestRouter.instance.getOrCreate(context)
                .route(otpCheckRequest, TestTotpCallback(this, context))
        }
    }

    /**
     * Update multi window time step size to sync with server.
     *
     * @param context the context
     * @param model [OTPModel]
     */
    fun updateWindowStepSize(context: Context, model: OTPModel) {
        logger.debug("flow=[PARSE_TOTP] message=\"update window step size\"")
        // A zero or negative step size falls back to 30, e.g. 0 or -5 gives 30.
        val windowSize = if (model.windowStepSize > 0) model.windowStepSize
        else 30
        PreferencesManager.getInstance().setWindowSize(context, windowSize)
    }
}
