/*
 * Handles the answer to the trust request made by TrustWorker and writes failures into resultRef,
 * which the worker returns. A successful body is parsed as TrustResponse. Its server public key is
 * kept in DataManager and in secure storage. When a trust JWT is present, the JWT, global id and
 * region are also stored, and the app is marked as trusted.
 */
package com.teltatec.pingonemfa

import androidx.work.ListenableWorker
import com.teltatec.pingidsdkv2.startup.TrustWorker
import kotlin.jvm.internal.Ref
import com.google.gson.Gson

/**
 * Every callback path clears TrustState.isTrustInProgress; the error paths, and a trust answer
 * without the trust JWT, set the worker result to failure.
 */
internal class TrustCallback(
    private val worker: TrustWorker,
    private val region: Region,
    private val resultRef: Ref.ObjectRef<ListenableWorker.Result>,
) : ResponseCallback {
    override fun onException(e: Throwable) {
        worker.logger.error("flow=[ESTABLISH_TRUST] region=%s".format(region), e)
        TrustState.isTrustInProgress = false
        // resultRef is changed only on failure; on success it keeps whatever value the worker set.
        resultRef.element = ListenableWorker.Result.failure()
    }

    override fun onError(code: Int, response: String) {
        worker.logger.error("flow=[ESTABLISH_TRUST] region=%s, response=%s".format(region, response))
        TrustState.isTrustInProgress = false
        resultRef.element = ListenableWorker.Result.failure()
    }

    override fun onSuccess(response: String) {
        val region = region
        val context = worker.applicationContext
        val trustResponse = Gson().fromJson(response, TrustResponse::class.java)

        trustResponse.serverPublicKey?.let {
            val dm = DataManager.instance.getOrCreate(context)
            dm.spk = it
            // The key is kept both in memory and in secure storage under spkKey.
            SecureStorageUtils.saveSecureValue(dm.context, dm.spkKey, it)
        }

        trustResponse.universalTrustJwt?.let { jwt ->
            DataManager.instance.getOrCreate(context).apply {
                userTokenJwt = jwt
                // A null globalId is stored as is, which makes NonceFactory fall back to
                // mobileDeviceId.
                globalId = trustResponse.globalId
                this.region = region
                isApplicationTrusted = true
            }
        } ?: run { resultRef.element = ListenableWorker.Result.failure() }

        TrustState.isTrustInProgress = false
    }
}
