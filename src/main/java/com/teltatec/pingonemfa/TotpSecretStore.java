package com.teltatec.pingonemfa;

import android.content.Context;
import android.util.Base64;

import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Store of encrypted TOTP secret.
 */
public final class TotpSecretStore {
    /**
     * Created on the first getInstance call.
     */
    public static TotpSecretStore instance;

    /**
     * Get the singleton instance
     */
    public static TotpSecretStore getInstance() {
        if (instance == null) {
            instance = new TotpSecretStore();
        }
        return instance;
    }

    /**
     * Get the current {@link TimeWindow} by decrypting the secret
     * @param context the context
     * @return gets the current time window
     * @throws MissingSecretException secret was not set in preferences
     * @throws SecretDecryptException failed decrypting the secret
     * @throws InvalidSecretException failed generating TOTP codes from decrypted secret
     */
    public static TimeWindow currentTimeWindow(final Context context) throws MissingSecretException, SecretDecryptException, InvalidSecretException {
        String encryptedSecret = PreferencesManager.getInstance().getDecryptedValue(context, "totp_secret");
        PreferencesManager.getInstance();
        // A missing or non-positive window size falls back to 30 seconds.
        int windowSize = context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).getInt("window_size", -1);
        if (windowSize <= 0) {
            windowSize = 30;
        }
        // A blank stored secret fails before any decryption is tried.
        if (StringChecks.isBlank(encryptedSecret)) {
            throw new MissingSecretException();
        }
        String secret;
        try {
            byte[] encryptedSecretBytes = Base64.decode(encryptedSecret, Base64.NO_WRAP);
            // The stored value is Base64 of RSA ciphertext; any decode, key or decrypt failure
            // becomes SecretDecryptException.
            secret = KeyStoreHelper.decryptRsa(encryptedSecretBytes, KeyStoreHelper.getRsaPrivateKey(context));
        } catch (Exception e) {
            throw new SecretDecryptException();
        }
        try {
            // The window size is passed as the TOTP period string.
            return TotpGenerator.createCurrentWindow(secret, String.valueOf(windowSize));
        } catch (Exception e) {
            throw new InvalidSecretException();
        }
    }

    /**
     * Reencrypt the secret with new public key.
     * @param context the context
     * @param publicKey the new public key
     * @throws SecretDecryptException failed performing crypto operations
     */
    public static void reencryptSecret(final Context context, final PublicKey publicKey) throws SecretDecryptException {
        // With no stored secret there is nothing to re-encrypt, so it returns quietly.
        String encryptedSecret = PreferencesManager.getInstance().getDecryptedValue(context, "totp_secret");
        if (StringChecks.isBlank(encryptedSecret)) {
            return;
        }
        try {
            byte[] encryptedSecretBytes = Base64.decode(encryptedSecret, Base64.NO_WRAP);

            String secret = KeyStoreHelper.decryptRsa(encryptedSecretBytes, KeyStoreHelper.getRsaPrivateKey(context));
            // re-encrypt with new key
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedBytes = cipher.doFinal(secret.getBytes());
            String encodedBytes = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            PreferencesManager.getInstance().storeEncrypted(context, "totp_secret", encodedBytes);
        } catch (Exception e) {
            throw new SecretDecryptException();
        }
    }
}
