/*
 * Stand-in for the device's AndroidKeyStore: a JCA provider named "AndroidKeyStore" holding
 * software keys in memory for the life of the process. It serves only what this app calls:
 * KeyStore "AndroidKeyStore" (aliases, private keys with a certificate carrying the public key,
 * AES secret keys), KeyPairGenerator "RSA"/"EC" and KeyGenerator "AES" taking a
 * KeyGenParameterSpec and storing the generated keys under its alias, and the cipher name
 * "RSA/None/PKCS1Padding" a device's providers answer. The host (the start, a test) calls
 * install(), as a device has the provider installed.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

    private static final String NAME = "AndroidKeyStore";

    /** alias -> stored entry; shared by every KeyStore instance, as the device's store is. */
    private static final Map<String, Stored> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Software stand-in for the device key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaKeyPairGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "EC", EcKeyPairGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName(), null, null));
        putService(new Service(this, "Cipher", "RSA/None/PKCS1Padding", RsaPkcs1Cipher.class.getName(), null, null));
    }

    /** Adds the provider once, after the platform's own providers. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    private static final class Stored {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Stored(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    /** The certificate a key pair is stored with: it only carries the public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        /**
         * Returns the public key's own encoding, not a DER certificate. A device's key pairs carry
         * a real self-signed X.509 certificate, so anything that parses these bytes as a
         * certificate gets other data here.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            if (!publicKey.equals(key)) {
                throw new SignatureException("certificate was not issued for this key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "self-issued " + publicKey.getAlgorithm() + " certificate";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Hands back the plain software key, whose getEncoded exposes the key material. The
            // device store's private and secret keys do not export their material: their
            // getEncoded gives null.
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : stored.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : stored.certificate;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = ENTRIES.get(alias);
            return stored == null ? null : stored.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Stored(key, chain == null || chain.length == 0 ? null : chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return alias != null && ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Stored> entry : ENTRIES.entrySet()) {
                if (cert.equals(entry.getValue().certificate)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /** Entries need no password: the device protects them. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Stored stored = alias == null ? null : ENTRIES.get(alias);
            if (stored == null) {
                return null;
            }
            if (stored.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) stored.key);
            }
            return new KeyStore.PrivateKeyEntry((PrivateKey) stored.key, new Certificate[]{stored.certificate});
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device key store cannot be exported");
        }

        /** The store lives in the process; there is nothing to read. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
        }
    }

    private static KeyGenParameterSpec specOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    /** Generates with the platform's software generator, then keeps the pair under the alias. */
    public abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                // Reads only the alias, the algorithm parameter spec and the key size from the
                // spec. A device also applies the spec's purposes, paddings, digests and
                // certificate subject, serial and validity, and it refuses uses outside those
                // purposes.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (spec.getAlgorithmParameterSpec() != null) {
                    generator.initialize(spec.getAlgorithmParameterSpec());
                } else if (spec.getKeySize() > 0) {
                    generator.initialize(spec.getKeySize());
                }
                KeyPair keyPair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(),
                        new Stored(keyPair.getPrivate(), new PublicKeyCertificate(keyPair.getPublic())));
                return keyPair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class RsaKeyPairGenerator extends PairGenerator {
        public RsaKeyPairGenerator() {
            super("RSA");
        }
    }

    public static final class EcKeyPairGenerator extends PairGenerator {
        public EcKeyPairGenerator() {
            super("EC");
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = specOf(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // A spec without a key size gets a 256-bit key here; the device store's AES
                // generator defaults to 128 bits.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Stored(key, null));
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** RSA with PKCS#1 v1.5 padding under the name a device answers; the platform's cipher does the work. */
    public static final class RsaPkcs1Cipher extends CipherSpi {
        private final Cipher cipher;

        public RsaPkcs1Cipher() throws GeneralSecurityException {
            // The work is done by the platform's RSA cipher with the plain key, so nothing checks
            // the key's purposes. On a device the operation runs inside the key store.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
