/*
 * runMigration decides whether v1 data must be migrated, recovers the v1 device id, and sends a
 * signed migration request. It stops early, records NOT_NEEDED and reports, when the stored status
 * already says so, the v1 private key is missing, no device id can be decrypted, or the device is
 * already paired. Otherwise it maps the v1 data center to a Region and builds a MigrationRequest
 * whose JWT is signed with the v1 private key. The request is routed, and the outcome arrives in
 * MigrationResponseCallback. notifyMigrationFailure sorts errors into retryable ones, which leave
 * the status untouched, and final ones, which mark NOT_NEEDED and delete the v1 key.
 */
package com.teltatec.pingonemfa

import android.content.Context
import android.util.Base64
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.migration.MigrationStatus
import java.io.IOException
import java.net.HttpURLConnection
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.security.interfaces.RSAKey
import java.util.Arrays
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MigrationManager {
    fun runMigration(context: Context, pingOneMigrationStatusCallback: PingOne.PingOneMigrationStatusCallback) {
        var migrationStatus :MigrationStatus

        // The comparison ignores case. Any other stored value, including none at all, counts as in
        // progress, so the migration is tried again on each call until some path stores
        // NOT_NEEDED.
        val currentStatus = PreferencesManager.getInstance()
            .getDecryptedValue(context, "migration_status")

        migrationStatus =
            if (currentStatus == null) {
                MigrationStatus.IN_PROGRESS
            } else if (currentStatus.equals(MigrationStatus.NOT_NEEDED.name, true)) {
                MigrationStatus.NOT_NEEDED
            } else {
                MigrationStatus.IN_PROGRESS
            }

        logger.info("""flow=[CONVERGENCE] message="current migration status {}"""", migrationStatus.toString())

        if (migrationStatus == MigrationStatus.NOT_NEEDED){
            logger.info("""flow=[CONVERGENCE] message="migration process not needed"""")
            pingOneMigrationStatusCallback.onComplete(migrationStatus, null, null)
            return
        }

        // Without the v1 private key there is nothing to sign the migration JWT with, so the
        // status is recorded as not needed.
        if (KeyStoreHelper.getPingIdPrivateKey() == null) {
            logger.info("""flow=[CONVERGENCE] message="skip migration process, keypair is not found"""")
            PreferencesManager.getInstance().storeEncrypted(
                context,
                "migration_status",
                MigrationStatus.NOT_NEEDED.name
            )
            migrationStatus = MigrationStatus.NOT_NEEDED
            pingOneMigrationStatusCallback.onComplete(migrationStatus, null, null)
            return
        }

        // The v1 store is read as plain SharedPreferences. The device id there is Base64
        // ciphertext, with its IV kept under a separate key.
        val sharedPreferences = context.getSharedPreferences("pingidsdk.prefs", Context.MODE_PRIVATE)
        // A missing key returns the "" default rather than null.
        val encryptedDeviceId = sharedPreferences.getString("device_id", "")
        var deviceId: String? = null
        if (encryptedDeviceId != null) {
            val iv = Base64.decode(sharedPreferences.getString("device_id_iv", ""), Base64.NO_WRAP)

            // The v1 alias may hold either a secret key, decrypted below with AES/GCM, or an RSA
            // private key, from which an AES/CBC key is derived.
            var key: Key? = null
            var keyStore: KeyStore? = null
            // Keystore failures are logged and leave key null. That yields no cipher and a null
            // deviceId, which ends in the NOT_NEEDED branch below.
            try {
                val loadedKeyStore = KeyStore.getInstance("AndroidKeyStore")
                loadedKeyStore.load(null)
                keyStore = loadedKeyStore
            } catch (e: KeyStoreException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore: ${e.message}\"")
            } catch (e: CertificateException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore: ${e.message}\"")
            } catch (e: IOException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore: ${e.message}\"")
            } catch (e: NoSuchAlgorithmException) {
                KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore: ${e.message}\"")
            }
            if (keyStore != null) {
                try {
                    if (!keyStore.containsAlias("PingIDKey4New")) {
                        KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"the v1 encryption alias doesn't exist in default keystore\"")
                    } else {
                        // AndroidKeyStore entries are read without a protection parameter, hence
                        // the null.
                        val entry: KeyStore.Entry? = keyStore.getEntry("PingIDKey4New", null)
                        if (entry is KeyStore.SecretKeyEntry) {
                            key = entry.secretKey
                        } else if (entry is KeyStore.PrivateKeyEntry) {
                            key = entry.privateKey
                        }
                    }
                } catch (e: KeyStoreException) {
                    KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore while fetching v1 encryption key: ${e.message}\"")
                } catch (e: UnrecoverableEntryException) {
                    KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore entry while fetching v1 encryption key: ${e.message}\"")
                } catch (e: NoSuchAlgorithmException) {
                    KeyStoreHelper.logger.error("flow=[CONVERGENCE] message=\"error loading keystore entry while fetching v1 encryption key: ${e.message}\"")
                }
            }

            try {
                var cipher: Cipher? = null
                // RSA case: the AES key is the SHA-256 of the RSA modulus bytes.
                if (key is PrivateKey) {
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

                    var modulusArray = (key as RSAKey).modulus.toByteArray()
                    // BigInteger.toByteArray adds a leading zero sign byte when the top bit is
                    // set. A 2048-bit modulus then gives 257 bytes, trimmed here to 256 so the
                    // hash is taken over the unsigned modulus.
                    if (modulusArray[0].toInt() == 0) {
                        val tmp = ByteArray(modulusArray.size - 1)
                        System.arraycopy(modulusArray, 1, tmp, 0, tmp.size)
                        modulusArray = tmp
                    }

                    val keyBytes = DeviceInfo.sha256(modulusArray)
                    // Takes the first 32 bytes of the digest, giving an AES-256 key.
                    val sk = SecretKeySpec(keyBytes, 0, 32, "AES")
                    val ivSpec = IvParameterSpec(iv)
                    cipher!!.init(Cipher.DECRYPT_MODE, sk, ivSpec)

                    // SecretKeySpec keeps its own copy of the bytes, so zeroing the derived key
                    // here does not affect the already initialised cipher.
                    Arrays.fill(keyBytes, 0.toByte())
                } else if (key is SecretKey) {
                    cipher = Cipher.getInstance("AES/GCM/NoPadding")
                     // GCM with a 128-bit tag. A tag mismatch raises AEADBadTagException, a
                     // BadPaddingException, which the catch below logs, leaving deviceId null.
                     cipher!!.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                }

                // With no v1 key there is no cipher, and deviceId stays null.
                val bytes = cipher?.doFinal(
                    Base64.decode(
                        encryptedDeviceId,
                        Base64.NO_WRAP
                    )
                )
                // String(bytes) decodes with the platform default charset.
                deviceId = bytes?.let { String(it) }

            } catch (e: NoSuchPaddingException) {
                logger.error("flow=[CONVERGENCE] message=\"unable to decrypt shared preferences of v1 ${e}\"")
            } catch (e: BadPaddingException) {
                logger.error("flow=[CONVERGENCE] message=\"unable to decrypt shared preferences of v1 ${e}\"")
            } catch (e: IllegalBlockSizeException) {
                logger.error("flow=[CONVERGENCE] message=\"unable to decrypt shared preferences of v1 ${e}\"")
            } catch (e: InvalidKeyException) {
                logger.error("flow=[CONVERGENCE] message=\"unable to decrypt shared preferences of v1 ${e}\"")
            } catch (e: InvalidAlgorithmParameterException) {
                logger.error("flow=[CONVERGENCE] message=\"unable to decrypt shared preferences of v1 ${e}\"")
            } catch (e: NoSuchAlgorithmException) {
                logger.error("flow=[CONVERGENCE] message=\"unable to decrypt shared preferences of v1 ${e}\"")
            }
        }

        // Every failure while finding or decrypting the v1 device id ends here.
        if (deviceId == null) {
            logger.info("flow=[CONVERGENCE] message=\"skip migration process, deviceId is not found\"")
            PreferencesManager.getInstance().storeEncrypted(
                context,
                "migration_status",
                MigrationStatus.NOT_NEEDED.name
            )
            migrationStatus = MigrationStatus.NOT_NEEDED
            pingOneMigrationStatusCallback.onComplete(migrationStatus, null, null)
            return
        }

        val dataManager = DataManager.instance.getOrCreate(context)
        // A device that is already paired needs no migration. The v1 key is deleted, and the
        // callback gets NOT_NEEDED together with a MIGRATION_NOT_NEEDED error.
        if (dataManager.isPaired) {
            logger.info("flow=[CONVERGENCE] message=\"skip migration process, device already paired\"")
            PreferencesManager.getInstance().storeEncrypted(
                context,
                "migration_status",
                MigrationStatus.NOT_NEEDED.name
            )
            KeyPairCleaner.deleteV1KeyPair(context)

            migrationStatus = MigrationStatus.NOT_NEEDED
            val pingOneSDKError = PingOneSDKError(
                PingOneSDKErrorType.MIGRATION_NOT_NEEDED.errorCode,
                PingOneSDKErrorType.MIGRATION_NOT_NEEDED.errorMessage
            )
            pingOneMigrationStatusCallback.onComplete(migrationStatus, null, pingOneSDKError)
            return
        }

        val dataCenter: String? = sharedPreferences.getString("data_center", "")

        logger.info("""flow=[CONVERGENCE] message="migration on dataCenter {}"""", dataCenter)

        // "1" maps to EUROPE and "2" to AUSTRALIA. "", a missing key or any other value maps to
        // NORTH_AMERICA; for example, "3" gives NORTH_AMERICA.
        val region =
            when (dataCenter) {
                "" -> {
                    Region.NORTH_AMERICA
                }
                "1" -> {
                    Region.EUROPE
                }
                "2" -> {
                    Region.AUSTRALIA
                }
                else -> {
                    Region.NORTH_AMERICA
                }
            }
        val migrationRequest = MigrationRequest(context)
        migrationRequest.dataCenter = region
        migrationRequest.deviceId = deviceId

        // A signing failure reports FAILED without storing a status, so the next runMigration call
        // tries again.
        try {
            migrationRequest.signedMigrationJWT = createSignedMigrationJwt(context, deviceId)
        } catch (e: org.jose4j.lang.JoseException) {
            logger.error("""flow=[CONVERGENCE] message="unable to create signed migration JWT $e"""")
            val pingOneSDKError: PingOneSDKError = PingOneErrors.fromThrowableForRegion(e, region)
            pingOneMigrationStatusCallback.onComplete(MigrationStatus.FAILED, null, pingOneSDKError)
            return
        }

        // Routing returns without a result. MigrationResponseCallback keeps this manager, the
        // context, the status callback and the region to finish the migration.
        RegionRequestRouter.instance.getOrCreate(context).route(migrationRequest,
            MigrationResponseCallback(
                this,
                context,
                pingOneMigrationStatusCallback,
                region
            )
        )
    }

    companion object {
        @JvmStatic
        fun createSignedMigrationJwt(context: Context, deviceId: String): String {
            val deviceRequest = DeviceRegistrationRequest(context)
            deviceRequest.setDeviceId(deviceId)
            deviceRequest.setPublicKey(KeyStoreHelper.getEcPublicKeyString(context))
            deviceRequest.setPublicKeyAlg("EC")
            val requestAsJsonString = deviceRequest.toJsonString()
            JwtHelper.getLogger().info("flow=[CONVERGENCE] message=\"creating and signing JWT from SDKMigration request\"")
            val jws = org.jose4j.jws.JsonWebSignature()
            jws.setHeader("typ", "JWT")
            jws.setAlgorithmHeaderValue("RS256")
            jws.setPayload(requestAsJsonString)
            JwtHelper.configureSecurityProvider(jws)
            jws.setKey(KeyStoreHelper.getPingIdPrivateKey())
            return jws.getCompactSerialization()
        }

        @JvmStatic
        fun notifyMigrationFailure(context: Context, error: PingOneSDKError, callback: PingOne.PingOneMigrationStatusCallback) {
            if (KeyStoreHelper.getPingIdPrivateKey() != null) {
                // Temporary errors: can retry later
                if (error.code == PingOneSDKErrorType.NO_CONNECTIVITY.errorCode) {
                    callback.onComplete(MigrationStatus.TEMPORARILY_FAILED, null, error)
                    return
                }
                if (error.userInfo.containsKey("httpStatus")) {
                    val httpStatus = Integer.parseInt(error.userInfo["httpStatus"] as String)
                    if (httpStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT || httpStatus >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        callback.onComplete(MigrationStatus.TEMPORARILY_FAILED, null, error)
                        return
                    }
                }
            }
            // Other errors: the migration is given up and the v1 data is removed
            PreferencesManager.getInstance().storeEncrypted(
                context,
                "migration_status",
                MigrationStatus.NOT_NEEDED.name
            )
            KeyPairCleaner.deleteV1KeyPair(context)
            callback.onComplete(MigrationStatus.FAILED, null, error)
        }

        /**
         * Also used by MigrationPairingCallback for its log lines.
         */
        @JvmField
        val logger: Logger = LoggerFactory.getLogger(MigrationManager::class.java)
    }
}
