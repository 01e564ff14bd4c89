package com.teltatec.pingonemfa;

import java.security.KeyPair;

/**
 * KeyStoreCleaner deletes the keystore entry named by getKeyAlias.
 */
public interface KeyManager {

    void deleteKeys();

    void clearKeys();

    String getRsaAlias();

    String getEcAlias();

    String getKeyAlias();

    KeyPair getKeyPair();

    void reloadKeys();

}
