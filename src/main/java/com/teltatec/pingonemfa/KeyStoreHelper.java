/*
 * Wraps the AndroidKeyStore for the app's key material: a 256-bit AES-GCM secret key, RSA-2048 and
 * EC P-256 key pairs, and lookup of a private key under a fixed alias. The RSA and EC getters
 * share one pattern. Each reads the current alias from the DataManager singleton. If the keystore
 * lacks that alias, it generates a pair under a random UUID alias and writes the new alias back to
 * DataManager and PreferencesManager, so later calls and the string encoders reuse the same pair.
 * The generators and decryptRsa throw their checked exceptions. The remaining methods catch them,
 * log through the shared logger and return null.
 */
package com.teltatec.pingonemfa;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeyStoreHelper {

    public static final Logger log = LoggerFactory.getLogger(KeyStoreHelper.class);
    /**
     * Same Logger instance as log, so callers can use either name.
     */
    public static final Logger logger = log;

    @SuppressWarnings("ConstantConditions")
    @Nullable
    public static SecretKey getOrCreateAesKey() {
        SecretKey secretKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Generation happens only when the alias is missing, so every call after the first
            // returns the same stored key.
            if (!keyStore.containsAlias("P14CKeyAES")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec gcmEncryptionSpec = new KeyGenParameterSpec.Builder("P14CKeyAES",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build();
                keyGenerator.init(gcmEncryptionSpec);
                keyGenerator.generateKey();
                log.info("flow=[KEYSTORE] message=\"GCM encryption key generated\"");
            }
            // The entry is read with no protection parameter, and the cast assumes that the alias
            // holds a secret key entry.
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry("P14CKeyAES", null);
            secretKey = secretKeyEntry.getSecretKey();
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot initialize KeyStore, error=%s\"", e));
        } catch (InvalidAlgorithmParameterException | UnrecoverableEntryException | NoSuchProviderException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot generate key, error=%s\"", e));
        }
        return secretKey;
    }

    @Nullable
    public static String getEcPublicKeyString(Context context) {
        try {
            PublicKey publicKeyEc = getEcPublicKey(context);
            return Base64.encodeToString(KeyFactory.getInstance("EC").getKeySpec(publicKeyEc, X509EncodedKeySpec.class).getEncoded(), Base64.NO_WRAP);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot stringify public key EC, error=%s\"", e));
            return null;
        }
    }

    /**
     * Creates an EC pair on the secp256r1 curve in AndroidKeyStore under the given alias. The pair
     * is limited to signing and verifying with a SHA-256 digest and has a certificate with a
     * random 64-bit serial that is valid from now.
     */
    public static KeyPair generateEcKeyPair(String alias) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, InvalidKeyException {
        Date start = new Date();
        // 9125 days times 86,400,000 ms per day gives 788,400,000,000 ms. The L suffix makes the
        // product a long, because the value is far beyond the int range.
        Date end = new Date(start.getTime() + 9125 * 86400000L); // 25 years of validity

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setCertificateSerialNumber(new BigInteger(64, new SecureRandom()))
                .setCertificateNotBefore(start)
                .setCertificateNotAfter(end)
                .build();
        keyPairGenerator.initialize(spec);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        return keyPair;
    }

    @Nullable
    public static PrivateKey getPingIdPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            PrivateKey key;
            // KeyStore.getEntry yields null for an unknown alias, which the null check below turns
            // into a null result.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PingIDKey4PrivateKey", null);
            if (keyEntry != null) {
                key = keyEntry.getPrivateKey();
            } else {
                key = null;
            }
            return key;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException
                | UnrecoverableEntryException e) {
            KeyStoreHelper.log.error("flow=[CONVERGENCE] message=\"" + e.getMessage() + "\"");
        }
        return null;
    }

    /**
     * Returns the Base64 encoded RSA public key. If the keyPair doesn't exist (fresh installation or after a flush
     * of the keystore) then a RSA 2048 keyPair is generated and stored into the keystore first.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Nullable
    public static String getRsaPublicKeyString(@NonNull Context context) {
        try {
            RSAPublicKey publicKeyRsa = getRsaPublicKey(context);
            // getRsaPublicKey performs the create-if-missing step; this method only encodes its
            // result as unwrapped Base64 X.509 bytes.
            return Base64.encodeToString(KeyFactory.getInstance("RSA").getKeySpec(publicKeyRsa, X509EncodedKeySpec.class).getEncoded(), Base64.NO_WRAP);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot stringify public key RSA, error=%s\"", e));
            return null;
        }
    }

    /**
     * Decrypts one RSA PKCS#1 v1.5 block with the given private key and turns the plaintext into a
     * String using the platform default charset. Every crypto failure propagates to the caller.
     */
    public static String decryptRsa(byte[] bytes, PrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher;
        cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(bytes));
    }

    @Nullable
    public static PrivateKey getRsaPrivateKey(@NonNull Context context) {
        PrivateKey privateKeyRsa = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            LazyHolder holder = DataManager.instance;
            String rsaAlias = ((DataManager) holder.getOrCreate(context)).getRsaKeyPairSa();
            if (!keyStore.containsAlias(rsaAlias)) {
                log.info("flow=[KEYSTORE] message=\"RSA key alias doesn't exists\"");
                // The old alias is dropped: the key pair, DataManager and the stored preference
                // all move to the new UUID, so getRsaPublicKey then finds the same pair.
                rsaAlias = UUID.randomUUID().toString();
                generateRsaKeyPair(rsaAlias);
                // The alias is recorded only after generateRsaKeyPair succeeds. If generation
                // throws, control jumps to the catch and the previous alias stays in place, so the
                // next call tries again.
                DataManager dataManager = (DataManager) holder.getOrCreate(context);
                dataManager.setRsaKeyPairSa(rsaAlias);
                Context appContext = dataManager.context;
                String rsaKeyPairSaKey = dataManager.rsaKeyPairSaKey;
                PreferencesManager.getInstance().storeEncrypted(appContext, rsaKeyPairSaKey, rsaAlias);
            }
            privateKeyRsa = (PrivateKey) keyStore.getKey(rsaAlias, null);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException
                | UnrecoverableEntryException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot get RSA private key, error=%s\"", e));
        }
        return privateKeyRsa;
    }

    @Nullable
    public static RSAPublicKey getRsaPublicKey(@NonNull Context context) {
        RSAPublicKey publicKeyRsa = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            LazyHolder holder = DataManager.instance;
            String rsaAlias = ((DataManager) holder.getOrCreate(context)).getRsaKeyPairSa();
            if (!keyStore.containsAlias(rsaAlias)) {
                log.info("flow=[KEYSTORE] message=\"RSA alias doesn't exists\"");
                rsaAlias = UUID.randomUUID().toString();
                generateRsaKeyPair(rsaAlias);
                DataManager dataManager = (DataManager) holder.getOrCreate(context);
                dataManager.setRsaKeyPairSa(rsaAlias);
                Context appContext = dataManager.context;
                String rsaKeyPairSaKey = dataManager.rsaKeyPairSaKey;
                PreferencesManager.getInstance().storeEncrypted(appContext, rsaKeyPairSaKey, rsaAlias);
            }
            // The public key comes from the entry's certificate, and the cast assumes that the
            // alias holds an RSA pair.
            publicKeyRsa = (RSAPublicKey) keyStore.getCertificate(rsaAlias).getPublicKey();
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException |
                InvalidAlgorithmParameterException | NoSuchProviderException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot get RSA public key, error=%s\"", e));
        }
        return publicKeyRsa;
    }

    @SuppressWarnings("ConstantConditions")
    public static KeyPair generateRsaKeyPair(String alias) throws NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        Date start = new Date();
        Date end = new Date(start.getTime() + 9125 * 86400000L); // 25 years of validity

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                | KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setCertificateSerialNumber(new BigInteger(64, new SecureRandom()))
                .setCertificateNotBefore(start)
                .setCertificateNotAfter(end)
                .build();
        keyPairGenerator.initialize(spec);
        return keyPairGenerator.generateKeyPair();
    }

    @SuppressWarnings({"ConstantConditions"})
    public static PublicKey getEcPublicKey(@NonNull Context context) {

        PublicKey publicKeyEc = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null, null);
            LazyHolder holder = DataManager.instance;
            String ecAlias = ((DataManager) holder.getOrCreate(context)).getEcKeyPairSa();
            if (!keyStore.containsAlias(ecAlias)) {
                log.info("flow=[KEYSTORE] message=\"EC alias doesn't exist\"");
                ecAlias = UUID.randomUUID().toString();
                generateEcKeyPair(ecAlias);
                // Only an unpaired install switches to ES256; a paired install that regenerates
                // its EC key keeps the JWT algorithm it already recorded.
                if (!((DataManager) holder.getOrCreate(context)).isApplicationPaired) {
                    DataManager dataManager = (DataManager) holder.getOrCreate(context);
                    dataManager.setJwtSa("ES256");
                    Context appContext = dataManager.context;
                    String jwtSaKey = dataManager.jwtSaKey;
                    PreferencesManager.getInstance().storeEncrypted(appContext, jwtSaKey, "ES256");
                }
                // The alias is recorded only after generateEcKeyPair succeeds, so a failed
                // generation leaves the previous alias for the next attempt.
                DataManager dataManager = (DataManager) holder.getOrCreate(context);
                dataManager.setEcKeyPairSa(ecAlias);
                Context appContext = dataManager.context;
                String ecKeyPairSaKey = dataManager.ecKeyPairSaKey;
                PreferencesManager.getInstance().storeEncrypted(appContext, ecKeyPairSaKey, ecAlias);
            }
            publicKeyEc = keyStore.getCertificate(ecAlias).getPublicKey();
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | NoSuchProviderException | InvalidKeyException e) {
            log.error(String.format("flow=[KEYSTORE] message=\"Cannot get EC publicKey, error=%s\"", e));
        }

        return publicKeyEc;
    }

}
