/*
 * A successful result marks the migration NOT_NEEDED and routes a device info request; DONE and
 * the pairing info are reported to the status callback only when that request's callback runs. Any
 * error, given to either onComplete overload, goes through
 * MigrationManager.notifyMigrationFailure, which chooses between TEMPORARILY_FAILED and FAILED.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.migration.MigrationStatus
import com.teltatec.pingidsdkv2.types.PairingInfo

/**
 * Reports the pairing result of a migration to the migration-status callback held by responseCallback.
 */
class MigrationPairingCallback(@JvmField val responseCallback: MigrationResponseCallback) :
    PingOne.PingOneSDKPairingCallback {
    /**
     * Requires a non-null error, and always logs a failure.
     */
    override fun onComplete(pingOneSDKError: PingOneSDKError?) {
        MigrationManager.logger.error("flow=[CONVERGENCE] message=\"migration pairing process failed\"")
        MigrationManager.notifyMigrationFailure(responseCallback.context, pingOneSDKError!!, responseCallback.callback)
    }

    override fun onComplete(pairingInfo: PairingInfo?, pingOneSDKError: PingOneSDKError?) {
        if (pingOneSDKError == null) {
            MigrationManager.logger.info("flow=[CONVERGENCE] message=\"migration pairing process completed\"")
            PreferencesManager.getInstance().storeEncrypted(
                responseCallback.context,
                "migration_status",
                MigrationStatus.NOT_NEEDED.name
            )
            val deviceInfoManager = DeviceInfoHandler()
            // Both arguments are ignored, so DONE is reported with the pairing info whatever the
            // device info result is.
            val callback = PingOne.PingOneGetInfoCallback { _, _ ->
                responseCallback.callback.onComplete(
                    MigrationStatus.DONE,
                    pairingInfo,
                    null
                )
            }
            val deviceInfoRequest: DeviceInfoRequest =
                DeviceInfoRequest(responseCallback.context)
            RegionRequestRouter.instance.getOrCreate(responseCallback.context).route(
                deviceInfoRequest,
                DeviceInfoCallback(deviceInfoManager, callback)
            )
        } else {
            onComplete(pingOneSDKError)
        }
    }
}
