/*
 * Zips the app's log files in memory, hashes the archive, and uploads it with a JWT header to the
 * region the device last used. sendLogs first checks the pairing state, then calls zipLogFiles and
 * builds a SupportJwtPayload that carries the SHA-256 hex and a random nine-digit support id. The
 * payload is signed with the keystore key, or sent as an unsigned JWT when no spk is stored. The
 * upload runs on the regional client's secondary executor, and SendLogsCallback reports the
 * result. listLogFiles and isPingOneLogFile decide which files count as logs, both for zipping and
 * for the later deletion.
 */
package com.teltatec.pingonemfa

import android.content.Context
import org.jose4j.jwa.AlgorithmConstraints
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class LogSender(val context: Context) {
    val logger: Logger = LoggerFactory.getLogger(LogSender::class.java)

    fun sendLogs(callback: PingOne.PingOneSendLogsCallback) {
        val region = DataManager.getInstance().getOrCreate(context).lastRegion
        val isPaired = DataManager.getInstance().getOrCreate(context).isApplicationPaired
        // Both the pairing flag and a known last region are required; if either is missing, the
        // callback gets DEVICE_IS_NOT_PAIRED and nothing is zipped.
        if (!isPaired || region == null) {
            logger.error("flow=[SEND_LOGS] message=\"device is not paired, can't send logs\"")
            callback.onComplete(null,
                PingOneSDKError(
                    PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED.errorCode,
                    PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED.errorMessage
                )
            )
            return
        }
        logger.info("flow=[SEND_LOGS] message=\"send logs to the main region\"")

        val zip = zipLogFiles(context)
        val sha256 : String
        try {
            // The hash covers exactly the bytes that are uploaded later, so the value in the JWT
            // matches the archive body.
            sha256 = sha256Hex(zip!!.toByteArray())
        } catch (e: NoSuchAlgorithmException) {
            logger.error("flow=[SEND_LOGS] message=\"error running hash function\"", e)
            callback.onComplete(null, PingOneErrors.fromThrowableForRegion(e, region))
            return
        }

        val rand = SecureRandom()
        // nextInt(1000000000) yields 0..999999999 and %09d pads it to nine digits, e.g. 4271
        // becomes 000004271; this id is what the caller gets on success.
        val supportId = String.format(Locale.ENGLISH, "%09d", rand.nextInt(1000000000))

        // create jwt
        val payload = SupportJwtPayload().apply {
            this.sha256 = sha256
            this.supportId = supportId
            this.universalTrustJwt = DataManager.getInstance().getOrCreate(context).userTokenJwt
            this.fnp = DeviceInfo.getDeviceId(context)
            this.kid = DataManager.getInstance().getOrCreate(context).signingKeyId
            this.dvc = DataManager.getInstance().getOrCreate(context).mobileDeviceId
            this.iss = DataManager.getInstance().getOrCreate(context).installedAppId
        }

        val fileHeader: String
        try {
            val payloadJson = payload.toJsonString()
            val dataManager = DataManager.getInstance().getOrCreate(context)
            // Without a stored spk there is no signing key, so an alg none JWS is built; jwtSa is
            // still set to ES256 in memory and in encrypted preferences.
            if (dataManager.spk == null) {
                // device is not trusted, send an unsigned JWT
                JwtHelper.getLogger().debug("flow=[CREATE_JWT] message=\"Device is not trusted, unable to sign payload\"")
                dataManager.jwtSa = "ES256"
                PreferencesManager.getInstance().storeEncrypted(dataManager.context, dataManager.jwtSaKey, "ES256")
                val jws = org.jose4j.jws.JsonWebSignature()
                jws.setHeader("typ", "JWT")
                jws.setAlgorithmHeaderValue("none")
                // jose4j rejects alg none under its default constraints, so they are lifted before
                // serializing.
                jws.setAlgorithmConstraints(AlgorithmConstraints.NO_CONSTRAINTS)
                jws.setPayload(payloadJson)
                fileHeader = jws.getCompactSerialization()
            } else {
                // When spk is present, the payload is signed with the keystore entry named by
                // signingKeyId.
                fileHeader = JwtHelper.signWithKeystoreKey(
                    context,
                    payloadJson,
                    DataManager.getInstance().getOrCreate(context).signingKeyId,
                    null
                )
            }
        } catch (e: org.jose4j.lang.JoseException) {
            logger.error("flow=[SEND_LOGS] message=\"Error creating JWT from file header\"")
            callback.onComplete(null, PingOneErrors.fromThrowableForRegion(e, region))
            return
        }

        val sendLogsCallback = SendLogsCallback(
            callback,
            supportId,
            this,
            region
        )
        // The routing region is read again through the router's context, and its ordinal picks the
        // client: 0 North America, 1 Europe, 2 Canada, 3 Australia.
        val requestRouter = RegionRequestRouter.instance.getOrCreate(context)
        val routerRegion = DataManager.getInstance().getOrCreate(requestRouter.context).lastRegion
        // started is null only when routerRegion is null; otherwise the let block yields Unit from
        // execute, which marks the upload as queued.
        val started = routerRegion?.let { currentRegion ->
            val service = when (currentRegion.ordinal) {
                0 -> NorthAmericaApiClient.INSTANCE
                1 -> EuropeApiClient.INSTANCE
                2 -> CanadaApiClient.INSTANCE
                3 -> AustraliaApiClient.INSTANCE
                else -> throw NoWhenBranchMatchedException()
            }
            ApiClient.LOG.info(
                "flow=[SEND_LOGS] message=\"trigger non-blocking file upload request to region {}\"",
                service.region
            )
            val uploadTask = StreamRequestTask(service, fileHeader, zip!!)
            uploadTask.context = requestRouter.context
            uploadTask.callback = sendLogsCallback
            // The upload is asynchronous: sendLogs returns right after queueing, and the outcome
            // reaches the caller only through sendLogsCallback.
            service.secondaryExecutor.execute(uploadTask)
        }
        if (started == null) {
            // In this case no request was initialized, notify user
            sendLogsCallback.onException(Throwable("Device is not paired"))
        }
    }

    /**
     * Each log file becomes one entry named after the file plus .zip. Returns null only when
     * listLogFiles returns null, while an empty listing yields an empty archive. On IOException
     * the error is logged and the stream is still returned with whatever was written.
     */
    fun zipLogFiles(context: Context): ByteArrayOutputStream? {

        val output = ByteArrayOutputStream()
        val zipOutputStream = ZipOutputStream(BufferedOutputStream(output))
        var reader: InputStream? = null
        try {
            val files = listLogFiles(context)
            if (files == null) {
                return null
            }

            for (file in files) {
                logger.info("flow=[SEND_LOGS] [found file ${file.path}], [file_size=${file.length()}]")
                val entry = ZipEntry(file.name + ".zip")
                zipOutputStream.putNextEntry(entry)
                val data = ByteArray(4096)
                reader = Files.newInputStream(file.toPath())
                var count: Int
                // read returns -1 at end of file; any other count, including 0, writes that many
                // bytes.
                do {
                    count = reader.read(data)
                    if (count != -1) {
                        zipOutputStream.write(data, 0, count)
                    }
                } while (count != -1)
                // Each reader is closed before the next file opens; the finally block only handles
                // one left open by an exception.
                reader.close()

                zipOutputStream.closeEntry()
            }
            // Closing writes the zip's central directory and flushes the buffered wrapper into
            // output, so the bytes are complete only after this call.
            zipOutputStream.close()
        } catch (e: IOException) {
            logger.error("flow=[SEND_LOGS] message=\"error in zip process\"", e)
        } finally {
            reader?.close()
        }
        return output
    }

    companion object {
        fun listLogFiles(context: Context): Array<File>? {
            // listFiles returns null if filesDir cannot be listed, and zipLogFiles passes that on
            // as its null result.
            return context.filesDir.listFiles(FilenameFilter { dir: File?, name: String ->
                isPingOneLogFile(dir, name)
            })
        }

        fun isPingOneLogFile(dir: File?, name: String): Boolean {
            // Both checks ignore case, so PingOne_app.LOG matches while pingone.log.1 does not;
            // dir is unused.
            return name.lowercase(Locale.getDefault()).startsWith("pingone") && name.lowercase(Locale.getDefault()).endsWith(".log");
        }

        fun sha256Hex(data: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA256")
            val hash = digest.digest(data)

            val hexString = StringBuilder()
            val byteIterator: Iterator<Byte> = hash.iterator()
            while (byteIterator.hasNext()) {
                val value = byteIterator.next()
                // Masking with 0xff turns a signed byte such as -1 into 255, giving ff instead of
                // ffffffff.
                val hex = Integer.toHexString(0xff and value.toInt())
                // A one-digit value gets a leading zero, e.g. 10 becomes 0a, so every byte yields
                // two characters and the digest yields 64.
                if (hex.length < 2) {
                    hexString.append("0").append(Integer.toHexString(0xFF and value.toInt()))
                } else {
                    hexString.append(Integer.toHexString(0xFF and value.toInt()))
                }
            }
            return hexString.toString()
        }
    }
}
