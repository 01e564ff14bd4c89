/*
 * Handles the server's answer to a pairing request and, when that answer moves pairing forward,
 * stores what it carries and asks SdkFlowCoordinator to finish pairing. onSuccess parses the JSON
 * into a DeviceModel. A PENDING_ACK status, compared ignoring case, stores region data, the
 * optional device name and TOTP model, and the last region, then finalizes either directly or
 * after a Play Integrity posture check. During a migration the same status also removes the V1 key
 * pair and writes trusted and paired state first. Every other outcome ends in one onComplete on
 * the caller's callback, using the two-argument form when the callback is a
 * PingOneSDKPairingCallback.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingidsdkv2.PingOne.PingOneSDKCallback
import com.teltatec.pingidsdkv2.PingOne.PingOneSDKPairingCallback
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingonemfa.AppCertificateUtils
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.DeviceModel
import com.teltatec.pingonemfa.DevicePosture
import com.teltatec.pingonemfa.InternalErrorCode
import com.teltatec.pingonemfa.KeyPairCleaner
import com.teltatec.pingonemfa.MobileModelData
import com.teltatec.pingonemfa.Nonce
import com.teltatec.pingonemfa.PingOneErrors
import com.teltatec.pingonemfa.PingOnePostureModel
import com.teltatec.pingonemfa.PlayIntegrityHelper
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.RegionData
import com.teltatec.pingonemfa.ResponseCallback
import com.teltatec.pingonemfa.SecureStorageUtils
import com.teltatec.pingonemfa.TotpHandler
import com.teltatec.pingonemfa.OTPModel
import com.teltatec.pingonemfa.TrustState
import com.google.gson.Gson

// Internal callback to handle HTTP response for the Pairing API.
internal class PairingResponseCallback(
    private val coordinator: SdkFlowCoordinator,
    private val context: Context,
    private val region: Region,
    private val callback: PingOneSDKCallback
) : ResponseCallback {

    /**
     * Wraps the posture result, the package name and the certificate digests into a
     * PingOnePostureModel, then finalizes with the server-assigned device id; a null nonce gives a
     * null nonce value in the model rather than skipping posture.
     */
    private fun finalizePairingWithPosture(
        context: Context,
        deviceModel: DeviceModel,
        region: Region,
        callback: PingOneSDKCallback,
        devicePosture: DevicePosture?,
        nonce: Nonce?
    ) {
        // Build the posture model from the device posture, nonce and app identity
        val postureModel = PingOnePostureModel(
            devicePosture,
            nonce?.nonce,
            context.packageName,
            AppCertificateUtils.getAppCertificateDigests(context)
        )
        coordinator.finalizePairing(context, deviceModel.id, region, postureModel, nonce, callback)
    }

    override fun onSuccess(response: String?) {
        // The parsed status decides everything below; the id, keys, JWTs, mobileDevice and totp
        // are read only on the PENDING_ACK path.
        val pairResponseFromServer: DeviceModel = Gson().fromJson(response, DeviceModel::class.java)
        // Migrated trust and the paired status are written only when pairing proceeds (PENDING_ACK).
        if (TrustState.isMigrationInProgress && "PENDING_ACK".equals(pairResponseFromServer.status, ignoreCase = true)) {
            // Remove V1 KeyPair
            KeyPairCleaner.deleteV1KeyPair(context)

            //Migration of Trust
            val dataManager = DataManager.instance.getOrCreate(context)
            // The migrated region becomes both the current and the first region, so a later
            // configure with a different geo is refused by the firstRegion check in
            // PingOneApiFlows.configure.
            dataManager.region = region
            dataManager.firstRegion = region
            if (region != null) {
                SecureStorageUtils.saveSecureValue(
                    dataManager.context,
                    dataManager.firstRegionKey,
                    region.name
                )
            }
            // Trusted and paired are set in memory, and the paired status is also written to
            // secure storage as the string "paired".
            dataManager.isApplicationTrusted = true
            dataManager.isApplicationPaired = true
            SecureStorageUtils.saveSecureValue(
                dataManager.context,
                dataManager.applicationStatusKey, "paired"
            )
        }


        if ("PENDING_ACK".equals(
                pairResponseFromServer.status,
                ignoreCase = true
            )
        ) {
            val dataManager = DataManager.instance
            // Region data built from the server public key, the region JWT and its jti is marked
            // active and keyed by region; testRemoteNotification later looks it up to decide
            // whether the device is paired for a geo.
            val provisionData = RegionData(
                pairResponseFromServer.serverPublicKey,
                pairResponseFromServer.regionJwt,
                pairResponseFromServer.regionJwtJti
            )
            provisionData.isRegionActive = true
            dataManager.getOrCreate(context).putRegionData(region, provisionData)

            // The marketing name and the TOTP model are each optional, and when either is absent
            // nothing is stored for it and pairing continues.
            val mobileDevice: MobileModelData? = pairResponseFromServer.mobileDevice
            if (mobileDevice != null) {
                val mobileDeviceMarketingName: String? = mobileDevice.marketingName
                if (mobileDeviceMarketingName != null) {
                    SecureStorageUtils.saveSecureValue(
                        dataManager.getOrCreate(context).context,
                        dataManager.getOrCreate(context).mobileDeviceMarketNameKey,
                        mobileDeviceMarketingName
                    )
                }
            }
            val totpModel: OTPModel? = pairResponseFromServer.totp
            if (totpModel != null) {
                val totpHandler = TotpHandler()
                totpHandler.saveTotpModel(context, totpModel)
            }

            // Store the last region that was paired
            val dataManagerInstance = dataManager.getOrCreate(context)
            // The last paired region is kept in memory and in secure storage under its enum name.
            dataManagerInstance.lastRegion = region
            SecureStorageUtils.saveSecureValue(
                dataManagerInstance.context,
                dataManagerInstance.lastRegionKey,
                region.name
            )

            // With a numeric gcpn, finish pairing with device posture; otherwise without it
            val gcpn = dataManager.getOrCreate(context).gcpn
            // Example: a gcpn of "12345" parses as a Long, so posture is checked first and
            // finalization happens inside its callback; null, "" or "abc" skips posture and
            // finalizes at once with null posture and nonce.
            if (gcpn != null && !gcpn.isBlank() && gcpn.toLongOrNull() != null) {
                PlayIntegrityHelper.getInstance(context).checkPosture { devicePosture, nonce ->
                    finalizePairingWithPosture(context,pairResponseFromServer,region,callback,devicePosture,nonce)
                }
            } else
                coordinator.finalizePairing(context, pairResponseFromServer.id, region, null, null, callback)

        } else {
            // Any status other than PENDING_ACK completes the caller with no error and no pairing
            // result, and finalizePairing is not called.
            if (callback is PingOneSDKPairingCallback) {
                callback.onComplete(null, null)
            } else {
                callback.onComplete(null)
            }
        }
    }

    override fun onError(responseCode: Int, errorMessage: String) {
        // Server errors are converted with the pairing-specific internal code and tagged with the
        // region.
        val error:PingOneSDKError = PingOneErrors.fromServerResponse(
            responseCode,
            InternalErrorCode.ERROR_SERVER_ERROR_PAIRING,
            errorMessage,
            region
        )
        if (callback is PingOneSDKPairingCallback) {
            callback.onComplete(null, error)
        } else {
            callback.onComplete(error)
        }
    }


    override fun onException(e: Throwable) {
        val error:PingOneSDKError  = PingOneErrors.fromThrowableForRegion(e, region)
        if (callback is PingOneSDKPairingCallback) {
            callback.onComplete(null, error)
        } else {
            callback.onComplete(error)
        }
    }

    override fun onPending(response: String?) {
        // Handle pending response - pairing failed because policy requirements are not met
        SdkFlowCoordinator.logger.error("flow=[PAIRING_FLOW] message=\"pairing failed due to policy incompliance\"")
        // A policy-pending reply becomes a FAILED_POLICY_REQUIREMENTS error whose userInfo holds
        // fixed type, status and internal-code strings, the region name, and the raw response text
        // under "InternalError".
        val error:PingOneSDKError = PingOneSDKError(
            PingOneSDKErrorType.FAILED_POLICY_REQUIREMENTS.errorCode,
            PingOneSDKErrorType.FAILED_POLICY_REQUIREMENTS.errorMessage
        )
        val errorUserInfo = error.userInfo
        errorUserInfo.put("type", "SERVER")
        errorUserInfo.put("geo", region.name)
        errorUserInfo.put("httpStatus", "417")
        // internal code of UNEXPECTED_EXCEPTION
        errorUserInfo.put("InternalErrorCode", "30028")
        errorUserInfo.put("InternalError", response)
        if (callback is PingOneSDKPairingCallback) {
            callback.onComplete(null, error)
        } else {
            callback.onComplete(error)
        }
    }
}
