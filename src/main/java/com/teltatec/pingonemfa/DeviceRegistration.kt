/*
 * Gson payload for registering a device, whose key material is read when the object is
 * constructed: the EC signing and RSA encryption public keys come from the key store, and the
 * signing key id comes from stored data.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.google.gson.annotations.SerializedName

internal class DeviceRegistration(@Transient private val applicationContext: Context) {

    var id: String? = null

    @SerializedName("marketingName")
    var marketingName: String? = null

    @SerializedName("publicKey")
    var publicKey: String? = KeyStoreHelper.getEcPublicKeyString(applicationContext)

    @SerializedName("publicKeyAlg")
    val publicKeyAlgorithm: String? = "EC"

    @SerializedName("publicKeyId")
    val publicKeyId: String? = DataManager.instance.getOrCreate(applicationContext).signingKeyId

    @SerializedName("encPublicKey")
    val encryptionPublicKey: String? = KeyStoreHelper.getRsaPublicKeyString(applicationContext)
    @SerializedName("encPublicKeyAlg")
    val encryptionPublicKeyAlg: String? = "RSA"

}
