/*
 * Runs a device key rotation. rotateKeys checks the region and takes the rotationInProgress flag.
 * It then either resends a pending finalize request, or builds new signer handlers, generates key
 * pairs in them and sends an update-public-key request signed with a new key. The handler list and
 * the two handler fields are shared with UpdatePublicKeyCallback, which calls back into
 * deleteNewKeys, updateKeyIds, commitRotation and finalizeRotation. Calls must come in this order:
 * handlers initialized, keys generated, request built, and only after a verified response the ids
 * updated and the keys committed.
 */
package com.teltatec.pingonemfa

import android.content.Context
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The companion object hands out instances built from a Context through LazyHolder.
 */
class KeyRotationManager(internal val context: Context) {

    internal val logger: Logger = LoggerFactory.getLogger(KeyRotationManager::class.java)
    private val keyStore = SignerFactory(context)
    /**
     * Set true by the one rotateKeys call that wins compareAndSet, and cleared only by the
     * callbacks or the catch block, so it stays true across the asynchronous network calls.
     */
    internal val rotationInProgress = AtomicBoolean(false)
    /**
     * Holds the handlers created for the current run: one RS256 handler, preceded by an ES256
     * handler when jwtSa is "ES256". Emptied by deleteNewKeys and commitRotation.
     */
    private var list = LinkedList<KeyManager>()
    /**
     * Assigned only when jwtSa is "ES256". Every reader checks the same condition again from
     * DataManager, so jwtSa must not change during a rotation, or the read throws for an
     * unassigned lateinit property.
     */
    private lateinit var esRotationHandler: KeyManager
    internal lateinit var rsaRotationHandler: KeyManager

    fun rotateKeys(region: Region, keyRotationStatus: String)  {
        logger.info("flow=[KEY_ROTATION] message=\"received an order to rotate keys with keyRotationStatus $keyRotationStatus\"")

        val trustedRegion = DataManager.getOrCreate(context).region
        // Orders from any region other than the one stored in DataManager are ignored, and
        // rotationInProgress is left untouched.
        if (region != trustedRegion) {
            logger.info("flow=[KEY_ROTATION] message=\"No need to rotate since not initiated from trusted region\"")
            return
        }

        // Only one call can move the flag from false to true; an overlapping call falls through to
        // the warning. On the normal paths the flag is left set here and cleared later by a
        // callback.
        if (rotationInProgress.compareAndSet(false, true)) {
            try {
                when (KeyRotationStatus.fromNameIgnoreCase(keyRotationStatus)) {
                    // in case there are previous rotation operation which failed, make sure to finish it before starting a new one
                    KeyRotationStatus.NOT_COMPLETED -> {
                        // The flag stays set until FinalizeRotationCallback clears it, and no new
                        // keys are made in this branch.
                        RegionRequestRouter.instance.getOrCreate(context).route(FinalizeRotationRequest(context), FinalizeRotationCallback(this))
                    }

                    else -> {
                        // Order matters: handlers must exist before keys are generated, and keys
                        // must exist before the request reads their public keys and signs with
                        // their private keys.
                        initRotationHandlers()
                        logger.info("flow=[KEY_ROTATION] message=\"start keys rotation\"")

                        generateNewKeyPairs()

                        val request = createUpdatePublicKeyRequest()
                        RegionRequestRouter.instance.getOrCreate(context).route(request, UpdatePublicKeyCallback(request, this))
                    }
                }
            } catch (e: Exception) {
                logger.error("flow=[KEY_ROTATION] message=exception in key rotation process: $e")

                // Discards whatever new keys the list holds and releases the flag so a later order
                // can start. No finalize request is sent on this path.
                deleteNewKeys()
                rotationInProgress.set(false)
            }
        } else {
            logger.warn("flow=[KEY_ROTATION] message=\"key rotation tries to start another process, while the previous one is not finished yet\"")
        }
    }

    private fun initRotationHandlers() {
        logger.debug("flow=[KEY_ROTATION] message=\"initialize handler list\"")

        // A fresh list is built for each run, so handlers from an earlier rotation are not reused.
        list = LinkedList()
        val clientConfig = DataManager.getOrCreate(context)
        val jwtSaMechanism = clientConfig.jwtSa
        val useElliptic = jwtSaMechanism == "ES256"
        if (useElliptic) {
            esRotationHandler = keyStore.createSigner("ES256")
            list.add(esRotationHandler)
        }
        // The RSA handler is always created and placed last, because its key supplies the
        // encryption key and the challenge in every request.
        rsaRotationHandler = keyStore.createSigner("RS256")
        list.add(rsaRotationHandler)
    }

    private fun generateNewKeyPairs() {
        logger.debug("flow=[KEY_ROTATION] message=\"populate new key-pair in each handler\"")
        list.forEach { m ->
            logger.debug("flow=[KEY_ROTATION] message=\"creating key-pair for ${m.stableAlias}\"")
            m.generateKeyPair()
        }
    }

    internal fun deleteNewKeys() {
        logger.debug("flow=[KEY_ROTATION] message=\"delete new keys on failure\"")
        list.forEach { m  ->
            m.deleteKeys()
        }
        // Clearing makes a second call, or a later commitRotation, act on an empty list.
        list.clear()
    }

    internal fun finalizeRotation() {
        RegionRequestRouter.instance.getOrCreate(context).route(FinalizeRotationRequest(context), FinalizeRotationCallback(this))
    }

    private fun createUpdatePublicKeyRequest(): UpdatePublicKeyRequest {
        val request = UpdatePublicKeyRequest(context)

        // set elliptic key-pair
        val clientConfig = DataManager.getOrCreate(context)
        val jwtSaMechanism = clientConfig.jwtSa
        val useElliptic = jwtSaMechanism == "ES256"
        if (useElliptic) {
            // Example: jwtSa "ES256" gives publicKeyAlg "EC" with the EC handler's key and alias.
            // Any other value, including "es256", gives "RSA" with the RSA handler's key and
            // alias.
            request.publicKeyAlg = "EC"
            request.publicKey = esRotationHandler.publicKeyString
            request.publicKeyId = esRotationHandler.keyAlias
        } else { // otherwise fall back to RS256
            request.publicKeyAlg = "RSA"
            request.publicKey = rsaRotationHandler.publicKeyString
            request.publicKeyId = rsaRotationHandler.keyAlias
        }

        // set RSA
        request.encPublicKey = rsaRotationHandler.publicKeyString
        // The RSA alias doubles as the challenge: UpdatePublicKeyCallback decrypts the server's
        // returned value with the new RSA private key and compares it with this string.
        request.encPublicKeyChallenge = rsaRotationHandler.keyAlias

        // The JWT is built last, once every field is set, because the request itself is passed in.
        // It is signed with the private key that matches publicKey.
        val verificationString = if (DataManager.getOrCreate(context).jwtSa == "ES256") {
            JwtHelper.createUpdatePublicKeyJwt(context, request, esRotationHandler.keyPair.private)
        } else {
            JwtHelper.createUpdatePublicKeyJwt(context, request, rsaRotationHandler.keyPair.private)
        }
        request.verificationString = verificationString
        return request
    }

    internal fun updateKeyIds() {
        logger.debug("flow=[KEY_ROTATION] message=\"set the ids to the new uuids\"")

        // save RSA ids
        val clientConfig = DataManager.getOrCreate(context)
        // Each alias is written both to the in-memory config and to secure storage under the
        // config's key name.
        clientConfig.rsaKeyPairSa = rsaRotationHandler.keyAlias
        SecureStorageUtils.saveSecureValue(clientConfig.context, clientConfig.rsaKeyPairSaKey, rsaRotationHandler.keyAlias)

        // save EC ids
        val jwtSaMechanism = clientConfig.jwtSa
        val useElliptic = jwtSaMechanism == "ES256"
        if (useElliptic) {
            val clientConfig2 = DataManager.getOrCreate(context)
            clientConfig2.ecKeyPairSa = esRotationHandler.keyAlias
            SecureStorageUtils.saveSecureValue(clientConfig2.context, clientConfig2.ecKeyPairSaKey, esRotationHandler.keyAlias)
        }
    }

    internal fun commitRotation() {
        logger.debug("flow=[KEY_ROTATION] message=\"rotate and delete old keys on success\"")
        // Each handler reloads before it deletes. The list is then cleared, so a later
        // deleteNewKeys call iterates nothing.
        list.forEach { m ->
            m.reloadKeys() // after update-public-key is successfully done - perform rotation in keystore provider itself
            m.deleteKeys()
        }
        list.clear()
    }

    /**
     * Rotation state lives per instance, so the flag only guards calls made on the same instance
     * the holder hands out.
     */
    companion object : LazyHolder<Context, KeyRotationManager>(::KeyRotationManager)
}
