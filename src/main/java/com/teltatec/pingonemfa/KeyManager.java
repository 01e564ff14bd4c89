/*
 * Contract for code that generates, reloads, exposes and deletes a key pair under an alias.
 */
package com.teltatec.pingonemfa;

import java.security.KeyPair;

public interface KeyManager {

    void deleteKeys();

    void generateKeyPair();

    String getStableAlias();

    String getPublicKeyString();

    String getKeyAlias();

    KeyPair getKeyPair();

    void reloadKeys();

}
