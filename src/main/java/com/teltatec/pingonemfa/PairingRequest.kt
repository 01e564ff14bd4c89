/*
 * Fills the pairing body from DataManager and PreferencesManager in the constructor, so its fields
 * reflect pairing state at the moment the request is created.
 */
package com.teltatec.pingonemfa

import android.content.Context

// Request to the pairings service that performs the pairing.
internal class PairingRequest(context: Context, val pairingKey: String) : BaseRequest(context) {

    private var mobileDevice: DeviceRegistration? = null
    var regionJwt: String? = null
    val metadata: MetaData = MetaData(context)
    var installedApplication: InstalledApplicationModel? = null

    init {
        val dataManager = DataManager.getOrCreate(context)
        // Device registration is attached only while the application is not yet paired.
        if (!dataManager.isApplicationPaired) {
            mobileDevice = DeviceRegistration(context)
        }
        // An already paired device sends its stored region JWT; otherwise regionJwt stays null.
        if (dataManager.isPaired) {
            regionJwt = dataManager.regionJwt
        }

        installedApplication = InstalledApplicationModel()
        installedApplication?.pushToken = dataManager.fcmRegistrationToken

        // The provider name is set only when a push token exists, so a missing token leaves both
        // the token and the provider null.
        installedApplication?.let {
            if (it.pushToken != null) {
                installedApplication?.notificationProvider = PreferencesManager.getInstance().getNotificationProvider(context).name
            }
        }

    }

    override val servicePostfix: String
        get() = "/pairings"

    override val requestType: String
        get() = "pairing"

    override val isDatabaseUpdatedOnSuccess: Boolean
        get() = true

}
