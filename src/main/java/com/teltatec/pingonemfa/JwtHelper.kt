/*
 * Builds and checks the compact JWS tokens exchanged with the server. An outgoing request is
 * serialized to JSON and then handled one of two ways: if DataManager holds no spk, it is sent
 * unsigned with alg "none"; otherwise signWithKeystoreKey signs it with an RSA or EC private key
 * from the Android keystore. createUpdatePublicKeyJwt signs a key-rotation payload with a key the
 * caller passes in. verifyJwt takes a public key from DataManager, the region map or the response
 * body, verifies the token with jose4j and returns the decoded payload, while extractJwtPayload
 * only decodes it. Both signing paths run configureSecurityProvider before setting the key and
 * serializing.
 */
package com.teltatec.pingonemfa

import android.content.Context
import android.util.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.Security
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

internal object JwtHelper {
    /**
     * Created on first use through getLogger, so no logger is built until something is logged.
     */
    private val lazyLogger = lazy { LoggerFactory.getLogger(JwtHelper::class.java) }

    @JvmStatic
    fun createJwt(context: Context, request: BaseRequest): String {
        val dm: DataManager = DataManager.getOrCreate(context)
        // The presence of spk is the only switch between unsigned and signed output; the unsigned
        // branch also clears jwtSa, both in memory and in encrypted preferences, before building
        // the token.
        return if (dm.spk == null) {
            getLogger().debug("flow=[CREATE_JWT] message=\"Device is not trusted, unable to sign request\"")
            dm.jwtSa = ""
            PreferencesManager.getInstance().storeEncrypted(dm.context, dm.jwtSaKey, "")
            // The JSON is handed over as plain text; jose4j base64url-encodes it when the compact
            // serialization is built.
            val encodedJwtPayload: String = request.toJsonString()
            val builder = org.jose4j.jws.JsonWebSignature()
            builder.setHeader("", "")
            builder.setAlgorithmHeaderValue("none")
            // Lifting the algorithm constraints lets jose4j accept the "none" algorithm set on the
            // line above.
            builder.setAlgorithmConstraints(org.jose4j.jwa.AlgorithmConstraints.NO_CONSTRAINTS)
            builder.setPayload(encodedJwtPayload)
            builder.getCompactSerialization()
        } else {
            val keyId: String? = DataManager.getOrCreate(context).signingKeyId
            // kid is set on the request before it is serialized, so it ends up inside the signed
            // JSON; it is added only when the signing key id differs from dvc.
            if (keyId != request.dvc) {
                request.kid = keyId
            }
            // dvc is passed as mobileDeviceId; when it equals keyId, signWithKeystoreKey puts it
            // only into the kid header.
            signWithKeystoreKey(context, request.toJsonString(), keyId, request.dvc)
        }
    }

    /**
     * Signs a request carrying a new public key with the given private key.
     */
    fun createUpdatePublicKeyJwt(
        context: Context,
        updatePublicKeyRequest: UpdatePublicKeyRequest,
        privateKey: PrivateKey
    ): String {
        // publicKeyId is passed twice, as the third and the eighth argument; the user token,
        // installed app id and mobile device id come from DataManager.
        val payload = KeyRotationVerification(
            updatePublicKeyRequest.publicKey,
            updatePublicKeyRequest.publicKeyAlg,
            updatePublicKeyRequest.publicKeyId,
            updatePublicKeyRequest.encPublicKey,
            updatePublicKeyRequest.encPublicKeyChallenge,
            DeviceInfo.getDeviceId(context),
            DataManager.getOrCreate(context).userTokenJwt,
            updatePublicKeyRequest.publicKeyId,
            DataManager.getOrCreate(context).installedAppId,
            DataManager.getOrCreate(context).mobileDeviceId
        )
        val algorithm =
            if (DataManager.getOrCreate(context).gcpn == null) "" else ""
        val builder = org.jose4j.jws.JsonWebSignature()
        builder.setHeader("", "")
        builder.setAlgorithmHeaderValue(algorithm)

        // The mobile device id header is added only when DataManager has one, while the
        // publicKeyId header below is set on every call.
        if (DataManager.getOrCreate(context).mobileDeviceId != null) {
            builder.setHeader(
                "",
                DataManager.getOrCreate(context).mobileDeviceId
            )
        }
        builder.setHeader("", updatePublicKeyRequest.publicKeyId)
        builder.setPayload(payload.toJsonString())
        // The provider context is configured before setKey and serialization, so a workaround
        // signature provider, when one is chosen, is used for the signing.
        configureSecurityProvider(builder)
        // Signs with the key the caller supplies, not with the keystore key that
        // signWithKeystoreKey would pick.
        builder.setKey(privateKey)
        return builder.getCompactSerialization()
    }

    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun verifyJwt(context: Context, jwt: String, region: Region): String {
        var base64PublicKey: String?
        var decodedJwtPayload: String
        // A token that splits into three segments is treated as a signed JWS; any other input is
        // returned unchanged as the payload, without any verification.
        if (jwt.split(*charArrayOf()).size == 3) {
            getLogger().debug("flow=[JWT_VERIFICATION] message=\"verifying signed JWT\"")
            // When the region equals the stored main region, the key is DataManager.spk; otherwise
            // it is that region's regionPublicKey in regionsMap, which is null if the region has
            // no entry.
            base64PublicKey =
                if (region == DataManager.getOrCreate(context).region
                ) DataManager.getOrCreate(context).spk else if (region == DataManager.getOrCreate(context).region
                ) DataManager.getOrCreate(context).spk else DataManager.getOrCreate(context).regionsMap.get(
                    region
                )?.regionPublicKey
            // With no stored key, the serverPublicKey field is read from the token's own payload,
            // which is decoded without verification and parsed as a TrustResponse; if that field
            // is absent, an InvalidKeySpecException is thrown.
            if (base64PublicKey == null) {
                getLogger().debug("flow=[JWT_VERIFICATION] message=\"no region public key found, checking the response body\"")
                decodedJwtPayload = if (jwt.split(*charArrayOf()).size == 3) {
                    val decoded = Base64.decode(
                        jwt.split(*charArrayOf())[1],
                        Base64.URL_SAFE
                    )
                    String(decoded, StandardCharsets.UTF_8)
                } else {
                    // response received is not JWT - parse the response body as it is
                    getLogger().warn("flow=[JWT_VERIFICATION] message=\"response received is not a JWT\"")
                    jwt
                }
                val parsedTrustResponse: TrustResponse = com.google.gson.Gson().fromJson(
                    decodedJwtPayload,
                    TrustResponse::class.java
                )
                base64PublicKey = parsedTrustResponse.serverPublicKey
                if (base64PublicKey == null) {
                    getLogger().error("flow=[JWT_VERIFICATION] message=\"no server public key found, cannot verify JWT\"")
                    throw InvalidKeySpecException("no server public key found, cannot verify JWT")
                }
            }

            // get server PK
            val keyBytes = Base64.decode(
                base64PublicKey,
                Base64.NO_WRAP
            )
            // generatePublic throws InvalidKeySpecException unless the decoded bytes form a valid
            // X.509-encoded RSA public key.
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val x509KeySpec = X509EncodedKeySpec(keyBytes)
            val serverPublicKey: PublicKey = keyFactory.generatePublic(x509KeySpec)

            // verify the token
            val verifier: org.jose4j.jwt.consumer.JwtConsumer = org.jose4j.jwt.consumer.JwtConsumerBuilder()
                .setJwsAlgorithmConstraints(org.jose4j.jwa.AlgorithmConstraints(org.jose4j.jwa.AlgorithmConstraints.ConstraintType.PERMIT, ""))
                .setVerificationKey(serverPublicKey)
                .build()
            // process throws when verification fails, so the payload below is decoded only after
            // the token has passed the consumer's checks.
            verifier.process(jwt)
            getLogger().debug("flow=[JWT_VERIFICATION] message=\"signed JWT verified\"")
            // The payload segment is decoded again from the raw token rather than taken from the
            // consumer's result; URL_SAFE matches base64url encoding.
            val decoded = Base64.decode(
                jwt.split(*charArrayOf())[1],
                Base64.URL_SAFE
            )
            decodedJwtPayload = String(decoded, StandardCharsets.UTF_8)
        } else {
            // response received is not JWT - do not verify signature and return response body
            getLogger().warn("flow=[JWT_VERIFICATION] message=\"response received is not a JWT\"")
            decodedJwtPayload = jwt
        }
        return decodedJwtPayload
    }

    /**
     * Uses the same segment test and base64url decoding as verifyJwt but checks no signature, so
     * the payload it returns is unverified.
     */
    fun extractJwtPayload(unsignedEncodedJwtPayload: String): String {
        return if (unsignedEncodedJwtPayload.split(*charArrayOf()).size == 3) {
            val decodedJwtPayload: String
            val decoded = Base64.decode(
                unsignedEncodedJwtPayload.split(*charArrayOf())[1],
                Base64.URL_SAFE
            )
            decodedJwtPayload = String(decoded, StandardCharsets.UTF_8)
            decodedJwtPayload
        } else {
            // response received is not JWT - do not verify signature and return response body
            getLogger().warn("flow=[JWT_VERIFICATION] message=\"response received is not a JWT\"")
            unsignedEncodedJwtPayload
        }
    }

    fun getLogger(): Logger {
        return lazyLogger.value
    }

    /**
     * Sign payload with device signing key. This also applies the SC provider workaround when needed.
     */
    fun signWithKeystoreKey(
        context: Context,
        payload: String,
        keyId: String?,
        mobileDeviceId: String?
    ): String {
        val dm: DataManager = DataManager.getOrCreate(context)
        val algorithm =
            if (DataManager.getOrCreate(context).gcpn == null)
                ""
            else ""
        val builder = org.jose4j.jws.JsonWebSignature()
        builder.setHeader("", "")
        builder.setAlgorithmHeaderValue(algorithm)
        configureSecurityProvider(builder)
        // The algorithm string chooses the key source: one branch takes KeyStoreHelper's RSA
        // private key, the other loads an EC private key from AndroidKeyStore.
        if (algorithm.equals("", ignoreCase = true)) {
            builder.setKey(KeyStoreHelper.getRsaPrivateKey(context))
        } else {
            var ecPrivateKey: PrivateKey? = null
            try {
                val keyStore: KeyStore =
                    KeyStore.getInstance("AndroidKeyStore")
                // The AndroidKeyStore must be loaded with null parameters before any alias lookup
                // or key read.
                keyStore.load(null, null)
                var alias: String? = dm.ecKeyPairSa
                // If the stored alias is missing from the keystore, a new EC key pair is generated
                // under a random UUID alias. That alias is saved in memory and in encrypted
                // preferences, so later calls reuse the same key.
                if (!keyStore.containsAlias(alias)) {
                    KeyStoreHelper.logger.info("flow=[KEYSTORE] message=\"EC key alias doesn't exists\"")
                    alias = UUID.randomUUID().toString()
                    KeyStoreHelper.generateEcKeyPair(alias)
                    dm.ecKeyPairSa = alias
                    PreferencesManager.getInstance()
                        .storeEncrypted(dm.context, dm.ecKeyPairSaKey, alias)
                }
                ecPrivateKey = keyStore.getKey(alias, null) as PrivateKey?
            } catch (e: Exception) {
                // The listed keystore and crypto exceptions are only logged, which leaves
                // ecPrivateKey null when it is passed to setKey; any other exception is rethrown.
                when (e) {
                    is KeyStoreException, is CertificateException, is NoSuchAlgorithmException,
                    is IOException, is UnrecoverableEntryException, is InvalidAlgorithmParameterException,
                    is NoSuchProviderException, is InvalidKeyException -> KeyStoreHelper.logger.error(
                        String.format(
                            "flow=[KEYSTORE] message=\"Cannot get EC private key, error=%s\"",
                            e
                        )
                    )
                    else -> throw e
                }
            }
            builder.setKey(ecPrivateKey)
        }
        // Equal keyId and mobileDeviceId, including both being null, produce only a kid header.
        // Otherwise the device id is added as an extra header when it is non-null, and kid is
        // still set to keyId.
        if (keyId == mobileDeviceId) {
            builder.setKeyIdHeaderValue(keyId)
        } else {
            // Adding DeviceId if provided
            if (mobileDeviceId != null) {
                builder.setHeader(
                    "",
                    mobileDeviceId
                )
            }
            builder.setKeyIdHeaderValue(keyId)
        }
        builder.setPayload(payload)
        return builder.getCompactSerialization()
    }

    /**
     * If the SC provider overrides the native provider, set the workaround provider context on the builder.
     * Nothing is done if the workaround provider is already registered.
     */
    fun configureSecurityProvider(builder: org.jose4j.jws.JsonWebSignature) {
        val provider: Provider? =
            Security.getProvider("")
        // When that provider is not registered, the builder keeps its default provider context.
        if (provider == null) {
            getLogger().debug("flow=[JWT_VERIFICATION] message=\"no SC provider found\"")
        } else {
            getLogger().warn("flow=[JWT_VERIFICATION] message=\"SC provider found\"")
            // Providers come back in priority order, so whichever of the two names appears first
            // decides the outcome. A match on the first name sets the AndroidKeyStoreBCWorkaround
            // signature provider on the builder; meeting AndroidKeyStoreBCWorkaround first changes
            // nothing.
            for (provide: Provider in Security.getProviders()) {
                if (provide.name == "") {
                    getLogger().warn("flow=[JWT_VERIFICATION] message=\"SC provider overrides native provider, using workaround\"")
                    val p = org.jose4j.jca.ProviderContext()
                    p.getSuppliedKeyProviderContext().setSignatureProvider("AndroidKeyStoreBCWorkaround")
                    builder.setProviderContext(p)
                    break
                } else if (provide.name == "AndroidKeyStoreBCWorkaround") {
                    getLogger().debug("flow=[JWT_VERIFICATION] message=\"SC provider is on low priority\"")
                    break
                }
            }
        }
    }
}
