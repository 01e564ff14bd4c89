package com.teltatec.pingonemfa

import android.content.Context
import com.teltatec.pingidsdkv2.PairingResponseCallback
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.SdkFlowCoordinator

/**
 * The server answers a migration request as it answers a pairing, so the response is finished as
 * a pairing whose outcome MigrationPairingCallback reports to the migration-status callback.
 */
class MigrationResponseCallback(
    manager: MigrationManager,
    @JvmField val context: Context,
    @JvmField val callback: PingOne.PingOneMigrationStatusCallback,
    private val region: Region
) : ResponseCallback {
    private val pairing: ResponseCallback =
        PairingResponseCallback(SdkFlowCoordinator(), context, region, MigrationPairingCallback(this))

    override fun onSuccess(responseDecryptedBody: String?) = pairing.onSuccess(responseDecryptedBody)

    override fun onError(errorCode: Int, body: String?) = pairing.onError(errorCode, body)

    override fun onException(throwable: Throwable?) = pairing.onException(throwable)

    override fun onPending(body: String?) = pairing.onPending(body)
}
