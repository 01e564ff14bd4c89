/*
 * Pairs a device posture with a nonce, plus optional package name and certificate digests.
 */
package com.teltatec.pingonemfa

data class PingOnePostureModel(
    var posture: DevicePosture?,
    var nonce: String?,
    var apkPackageName: String? = null,
    var apkCertificateDigestSha256: com.google.gson.JsonArray? = null,
)
