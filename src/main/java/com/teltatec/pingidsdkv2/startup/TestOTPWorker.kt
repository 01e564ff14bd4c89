/*
 * Background job that decides from stored state whether to run TotpHandler's OTP test.
 */
package com.teltatec.pingidsdkv2.startup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.StringChecks
import com.teltatec.pingonemfa.TotpHandler

/**
 * Runs the OTP test when TOTP is not yet enabled but a TOTP secret is stored.
 */
class TestOTPWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val context = applicationContext
        val sp = context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)
        // A missing totp_state counts as false, so the test can run when the flag was never
        // written. Once the flag is true the worker does nothing.
        val totpState: Boolean = sp.getBoolean("totp_state", false)
        if (!totpState) {
            val totpSecret: String? = PreferencesManager.getInstance()
                .getDecryptedValue(context, "totp_secret")
            // A null or blank decrypted secret skips the test. Either way the worker reports
            // success.
            if (!StringChecks.isBlank(totpSecret)) {
                val totpHandler = TotpHandler()
                totpHandler.runOtpTest(context)
            }
        }
        return Result.success()
    }
}
