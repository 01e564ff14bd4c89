/*
 * Removes the entry under the "PingIDKey4New" alias from the Android keystore, then clears the
 * legacy preferences. Keystore failures are only logged, so the preference clearing runs even when
 * the keystore cannot be loaded or the entry cannot be deleted.
 */
package com.teltatec.pingonemfa

import android.content.Context
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

class KeyPairCleaner private constructor() {
    companion object {

        /**
         * Deletes the legacy (v1) key pair from the Android keystore.
         * Also clear the legacy shared preferences.
         * @param context The Context
         */
        @JvmStatic
        fun deleteV1KeyPair(context: Context) {
            try {
                val ks = KeyStore.getInstance("AndroidKeyStore")
                // An AndroidKeyStore instance must be loaded, with a null parameter, before any
                // entry can be read or deleted.
                ks.load(null)
                ks.deleteEntry("PingIDKey4New")
                KeyStoreHelper.logger.info("flow=[CONVERGENCE] message=\"v1 keyPair deleted from keystore\"")
            } catch (e: KeyStoreException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error clearing keystore entry v1 keyPair: {}\"", e.message)
            } catch (e: CertificateException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error clearing keystore entry v1 keyPair: {}\"", e.message)
            } catch (e: IOException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error clearing keystore entry v1 keyPair: {}\"", e.message)
            } catch (e: NoSuchAlgorithmException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error clearing keystore entry v1 keyPair: {}\"", e.message)
            }
            PreferencesManager.getInstance().clearLegacyPrefs(context)
        }
    }
}
