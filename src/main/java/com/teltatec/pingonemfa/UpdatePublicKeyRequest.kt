/*
 * Request that carries a rotated public key together with an encryption public key and a
 * challenge; createUpdatePublicKeyJwt copies these fields into its signed payload.
 */
package com.teltatec.pingonemfa

import android.content.Context

/** Update Public Key Request  */
class UpdatePublicKeyRequest(context: Context) : BaseRequest(
    context
) {
    /**
     * Reading a lateinit field before it is assigned throws, so publicKey, publicKeyAlg,
     * publicKeyId, encPublicKey and encPublicKeyChallenge must all be set before
     * createUpdatePublicKeyJwt is called.
     */
    lateinit var publicKey: String
    lateinit var publicKeyAlg: String
    lateinit var publicKeyId: String
    lateinit var encPublicKey: String
    private val encPublicKeyAlg = "RSA"

    lateinit var encPublicKeyChallenge: String
    lateinit var verificationString: String

    override val requestType: String get() {
        return "update_public_key"
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return true
    }

    override val servicePostfix: String get() {
        return "/updatePublicKey"
    }
}
