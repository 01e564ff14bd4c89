/*
 * Copies a token stored under the legacy "fcm_registration_token" key into the DataManager and
 * writes it again through SecureStorageUtils, then sets the owner's state to 1 whether or not a
 * token was found.
 */
package com.teltatec.pingonemfa

class FcmTokenLoader(@JvmField val owner: LifecycleState): Function0<Any> {
    override fun invoke(): Any {
        val context = owner.context
        val legacyToken = PreferencesManager.getInstance().getDecryptedValue(context, "fcm_registration_token")
        if (legacyToken != null) {
            val dataManager = DataManager.instance.getOrCreate(context)
            dataManager.fcmRegistrationToken = legacyToken
            SecureStorageUtils.saveSecureValue(
                dataManager.context,
                dataManager.fcmRegistrationTokenKey,
                legacyToken
            )
        }
        owner.state = 1
        return Unit
    }

}
