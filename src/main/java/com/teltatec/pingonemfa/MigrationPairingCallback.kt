package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.migration.MigrationStatus
import com.teltatec.pingidsdkv2.types.PairingInfo

/**
 * Reports the pairing result of a migration to the migration-status callback held by dataManager.
 */
class MigrationPairingCallback(@JvmField val dataManager: MigrationResponseCallback) :
    PingOne.PingOneSDKPairingCallback {
    override fun onComplete(pingOneSDKError: PingOneSDKError?) {
        MigrationManager.logger.error("flow=[CONVERGENCE] message=\"migration pairing process failed\"")
        MigrationManager.notifyMigrationFailure(dataManager.context, pingOneSDKError!!, dataManager.callback)
    }

    override fun onComplete(pairingInfo: PairingInfo?, pingOneSDKError: PingOneSDKError?) {
        if (pingOneSDKError == null) {
            MigrationManager.logger.info("flow=[CONVERGENCE] message=\"migration pairing process completed\"")
            // The status is stored as NOT_NEEDED before the device info request, so a later
            // runMigration returns early even if that request never answers.
            PreferencesManager.getInstance().storeEncrypted(
                dataManager.context,
                "migration_status",
                MigrationStatus.NOT_NEEDED.name
            )
            val deviceInfoManager = DeviceInfoHandler()
            // The device info result and error are ignored; the caller gets DONE with the pairing
            // info whenever this callback runs.
            val callback = PingOne.PingOneGetInfoCallback { _, _ ->
                dataManager.callback.onComplete(
                    MigrationStatus.DONE,
                    pairingInfo,
                    null
                )
            }
            val deviceInfoRequest: DeviceInfoRequest =
                DeviceInfoRequest(dataManager.context)
            RegionRequestRouter.instance.getOrCreate(dataManager.context).route(
                deviceInfoRequest,
                DeviceInfoCallback(deviceInfoManager, callback)
            )
        } else {
            // Pairing errors go through the single-argument overload, so every failure is logged
            // and classified in one place.
            onComplete(pingOneSDKError)
        }
    }
}
