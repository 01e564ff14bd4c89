/*
 * Computes a SHA-256 fingerprint for each certificate that signed the running app and returns the
 * fingerprints as a Gson JsonArray of strings. getAppCertificateDigests asks getPackageInfo for
 * signing data using the flags that suit the device's API level. It then reads the signer list,
 * parses each entry as an X.509 certificate, hashes the encoded certificate, and Base64-encodes
 * the hash.
 */
package com.teltatec.pingonemfa

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal object AppCertificateUtils {

    @JvmStatic
    fun getAppCertificateDigests(context: Context): JsonArray {
        val result = ArrayList<String>()
        try {
            val packageName = context.packageName
            val packageManager = context.packageManager
            val packageInfo: PackageInfo = getPackageInfo(packageManager, packageName)
            // On API 28 and below the legacy signatures array is filled. Newer levels fill
            // signingInfo, whose apkContentsSigners lists the signers of the installed APK.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                packageInfo.signatures!!
            } else {
                packageInfo.signingInfo.apkContentsSigners!!
            }
            for (signature in signatures) {
                val bytes = signature.toByteArray()
                val input: InputStream = ByteArrayInputStream(bytes)
                val factory = CertificateFactory.getInstance("X509")
                val certificate = factory.generateCertificate(input) as X509Certificate
                val digestAlgo = MessageDigest.getInstance("SHA-256")
                val digest = digestAlgo.digest(certificate.encoded)
                // URL-safe Base64 with no padding and no wrapping turns each 32-byte SHA-256
                // digest into a 43-character string (256 bits / 6 bits per char, rounded up).
                val output : String = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                result.add(output)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Each handled exception only prints its stack trace. The method still returns
            // normally, with the digests gathered before the failure, so the caller may get an
            // empty or partial array.
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return Gson().toJsonTree(result).asJsonArray
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getPackageInfo(
        packageManager: PackageManager,
        packageName: String
    ): PackageInfo {
        // API 33 and up need the PackageInfoFlags overload. API 29–32 pass
        // GET_SIGNING_CERTIFICATES as an int. Older levels use GET_SIGNATURES, which matches the
        // signatures branch in the caller.
        val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            packageManager.getPackageInfo(packageName, flags)
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES
            )
        }
        return packageInfo
    }
}
