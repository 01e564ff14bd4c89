/*
 * Deletes the Android Keystore entry under the alias that the given KeyManager reports. Failures
 * are logged and not rethrown, so the method returns normally whether or not the entry was
 * removed.
 */
package com.teltatec.pingonemfa;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public abstract class KeyStoreCleaner {

    @SuppressWarnings("ConstantConditions")
    public static void clearKeyStoreEntry(KeyManager keyManager) {
        String keyAlias = keyManager.getKeyAlias();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore has to be loaded with a null parameter before any entry can be
            // read or deleted.
            keyStore.load(null);
            keyStore.deleteEntry(keyAlias);
            KeyStoreHelper.log.info("flow=[KEYSTORE] message=\"keyPair with alias " + keyAlias + " deleted from keystore\"");
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            KeyStoreHelper.log.error("flow=[CONVERGENCE] message=\"error clearing keystore entry: " + e.getMessage() + "\"");
        }
    }

}
