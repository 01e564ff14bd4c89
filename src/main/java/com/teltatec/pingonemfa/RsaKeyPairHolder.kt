package com.teltatec.pingonemfa

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Holds two aliases: keyId, a new random UUID per instance, and stableId, the alias stored in
 * DataManager. reloadKeys swaps them.
 */
internal class RsaKeyPairHolder(context: Context) : KeyManager {
    /**
     * Reading the key pair before generateKeyPair has run throws, since it is lateinit.
     */
    lateinit var candidateKeyPair: KeyPair
    var stableId: String?
    var keyId: String

    init {
        stableId = DataManager.getInstance().getOrCreate(context).rsaKeyPairSa
        keyId = UUID.randomUUID().toString()
    }

    override fun generateKeyPair() {
        // Generates a new candidate key pair under the current key alias
        candidateKeyPair = KeyStoreHelper.generateRsaKeyPair(keyId)
    }

    override fun reloadKeys() {
        // Swap the current key alias with the stored alias
        val previousKeyId = keyId
        // A null stableId becomes the string "null" here.
        keyId = stableId.toString()
        stableId = previousKeyId
    }

    override fun deleteKeys() {
        KeyStoreCleaner.clearKeyStoreEntry(this)
    }

    override fun getStableAlias(): String? {
        return stableId
    }

    override fun getPublicKeyString(): String {
        val spec = KeyFactory.getInstance("RSA").getKeySpec(
            getKeyPair().public,
            X509EncodedKeySpec::class.java
        )
        // Returns the RSA public key's X.509 encoding in Base64 without line breaks.
        return Base64.encodeToString(spec.encoded, Base64.NO_WRAP)
    }

    override fun getKeyAlias(): String {
        return keyId
    }

    override fun getKeyPair(): KeyPair {
        return candidateKeyPair
    }
}
