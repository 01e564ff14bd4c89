package com.teltatec.pingonemfa

import android.content.Context
import java.util.Locale

class SignerFactory (private val context: Context) {
    /**
     * Creates a new signer instance based on the given key type
     * @param keyType Type of key algorithm that should be used
     * @return KeyManager instance for signing
     * @throws Exception if the key type is not provided with a matching signer
     */
    fun createSigner(keyType: String): KeyManager {
        return when(keyType.uppercase(Locale.ROOT)) {
            "" -> RsaKeyPairHolder(context)
            "" -> EcKeyPairHolder(context)
            else -> throw Exception("Invalid algorithm")
        }
    }
}
