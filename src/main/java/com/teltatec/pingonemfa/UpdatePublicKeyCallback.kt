/*
 * Handles the reply to the update-public-key request sent by KeyRotationManager. A network error
 * or exception drops the new keys and still sends finalizeRotation, whose callback clears the
 * rotation flag. On success the reply is parsed with Gson and checked. A challenge mismatch or a
 * failed secret re-encryption drops the new keys and clears the flag directly, with no finalize
 * request. Otherwise the trust JWT, key ids and keystore entries are switched over and
 * finalizeRotation is sent.
 */
package com.teltatec.pingonemfa

import android.util.Base64

/**
 * UpdatePublicKey callbacks implementation
 */
class UpdatePublicKeyCallback(private val request: UpdatePublicKeyRequest, private val manager: KeyRotationManager) : ResponseCallback {

    override fun onException(e: Throwable) {
        manager.logger.error("flow=[KEY_ROTATION] message=\"$e\"")

        manager.deleteNewKeys()
        manager.finalizeRotation()
    }

    override fun onError(statusCode: Int, response: String) {
        manager.logger.error("flow=[KEY_ROTATION] message=\"updatePublicKey request is failed with http status $statusCode, response: $response")

        manager.deleteNewKeys()
        manager.finalizeRotation()
    }

    override fun onSuccess(response: String) {
        val updatePublicKeyResponse = com.google.gson.Gson().fromJson(response, UpdatePublicKeyResponse::class.java)

        // validate challenge
        val challengeNumber = request.encPublicKeyChallenge
        // The returned value is Base64 without line wraps and is decrypted with the new RSA
        // private key. It must equal the alias sent as encPublicKeyChallenge.
        val challengeDecrypted = KeyStoreHelper.decryptRsa(Base64.decode(updatePublicKeyResponse.encPublicKeyChallengeEncrypted, Base64.NO_WRAP),
            manager.rsaRotationHandler.keyPair.private)
        if (challengeNumber != challengeDecrypted) {
            manager.logger.error("flow=[KEY_ROTATION] message=\"Error in updatePublicKeyResponse. Challenge isn't equal to stored value\"")
            manager.deleteNewKeys()
            manager.rotationInProgress.set(false)
            return
        }

        manager.logger.debug("flow=[KEY_ROTATION] message=\"updatePublicKey request validation completed successfully\"")

        // re-encrypt, before we override RSA keys with new keys
        try {
            val totpSecretStore = TotpSecretStore.getInstance()
            // Runs before updateKeyIds and commitRotation change the stored ids and keystore
            // entries. Only SecretDecryptException is handled here; any other exception leaves
            // this method.
            TotpSecretStore.reencryptSecret(manager.context, manager.rsaRotationHandler.keyPair.public)
            manager.logger.debug("flow=[KEY_ROTATION] message=\"reEncryptTotpSecretWithNewKey completed successfully\"")
        } catch (e: SecretDecryptException) {
            manager.logger.error("flow=[KEY_ROTATION] message=\"Error in reEncryptTotpSecretWithNewKey: $e\"")
            manager.deleteNewKeys()
            manager.rotationInProgress.set(false)
            return
        }

        // in case we received new trust JWT, override the current one
        val newTrustJwt = updatePublicKeyResponse.universalTrustJwt
        // A null JWT leaves the stored token unchanged.
        if (newTrustJwt != null) {
            val clientConfig = DataManager.getOrCreate(manager.context)
            clientConfig.userTokenJwt = newTrustJwt
        }

        // override keyIds, and delete old keystore entries
        manager.updateKeyIds()
        manager.commitRotation()

        // finalize flow
        manager.finalizeRotation()
    }
}
