package com.teltatec.pingonemfa

import android.content.Context

/** Update Public Key Request  */
class UpdatePublicKeyRequest(context: Context) : BaseRequest(
    context
) {
    lateinit var publicKey: String
    lateinit var publicKeyAlg: String
    lateinit var publicKeyId: String
    lateinit var encPublicKey: String
    private val encPublicKeyAlg = "RSA"

    lateinit var encPublicKeyChallenge: String
    lateinit var verificationString: String

    override fun getRequestType(): String {
        return "update_public_key"
    }

    override fun isDatabaseUpdatedOnSuccess(): Boolean {
        return true
    }

    override fun getServicePostfix(): String {
        return "/updatePublicKey"
    }
}
