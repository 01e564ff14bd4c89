package com.teltatec.pingidsdkv2

import com.facebook.react.bridge.PromiseImpl
import com.google.gson.JsonParser
import com.minelix.DeviceHost
import com.minelix.MainApplication
import com.minelix.bridge
import com.minelix.pairDevice
import com.minelix.poll
import com.minelix.startProviders
import com.minelix.fcm.FcmService
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.TrustState
import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The SDK as the app joins it (its onCreate configures EUROPE), against the MFA stand-in. The SDK's
 * holders live per process, so each test brings the state it needs (trust, a new pairing).
 */
open class SdkCoreBase {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val dm: DataManager get() = DataManager.instance.getOrCreate(app)
    val mfa get() = DeviceHost.mfa

    fun trusted() = poll { dm.isApplicationTrusted && !TrustState.isTrustInProgress }

    /** Pairs a new user in the region (NA, EU). */
    fun pair(region: String) = ("user-" + UUID.randomUUID()).also { pairDevice(region, it) }

    fun tokenLogs(text: String) = ShadowLog.getLogsForTag("pushNotifications").count { it.msg.contains(text) }
}

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest : SdkCoreBase() {
    @Test
    fun configureEstablishesTrustAndFixesTheGeo() {
        trusted()
        assertTrue(DataManager(dm.context).isApplicationTrusted)
        assertTrue(mfa.requests.contains("POST /EU/trust"))
        var error: PingOneSDKError? = null
        PingOne.configure(app, PingOneGeo.NORTH_AMERICA) { error = it }
        assertEquals(PingOneSDKErrorType.CANNOT_UPDATE_GEO.errorCode, error!!.code)
    }

    @Test
    fun getPairedUsersListsTheUsersOfEachRegion() {
        val user = pair("EU")
        val users = JsonParser.parseString(bridge("getPairedUsers").value as String).asJsonObject
        assertTrue(users["EUROPE"].asJsonArray.any { it.asJsonObject["id"].asString == user })
    }

    @Test
    fun aNewPushTokenReachesEveryPairedRegion() {
        pair("EU")
        pair("NA")
        val token = "token-" + UUID.randomUUID()
        Robolectric.setupService(FcmService::class.java).onNewToken(token)
        poll { mfa.pushTokens.count { it == token } == 2 && tokenLogs("Token updated successfully") > 0 }
    }

    @Test
    fun allowPushNotificationsStoresTheSettingAndSendsTheChangedMetadata() {
        pair("EU")
        val allow = !PreferencesManager.getInstance().allowNotifications(app)
        val before = mfa.requests.count { it.endsWith("/metadata") }
        PingOne.allowPushNotifications(app, allow)
        assertEquals(allow, PreferencesManager.getInstance().allowNotifications(app))
        poll { mfa.requests.count { it.endsWith("/metadata") } > before }
    }

    @Test
    fun generateMobilePayloadIsACompactJwsWithTheDeviceIds() {
        trusted()
        val parts = (bridge("generateMobilePayload").value as String).split(".")
        assertEquals(3, parts.size)
        val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        assertEquals(DeviceHost.ANDROID_ID, payload["fnp"].asString)
        assertEquals(dm.signingKeyId, payload["kid"].asString)
        assertEquals(dm.userTokenJwt, payload["universalTrustJwt"].asString)
        assertEquals(System.currentTimeMillis() / 1000.0 + 120, payload["exp"].asDouble, 5.0)
    }

    @Test
    fun aTrustAnswerWithoutTheTrustJwtIsAnError() {
        trusted()
        var error: PingOneSDKError? = null
        TrustResponseCallback(app, Region.EUROPE) { error = it }.onSuccess("{}")
        assertEquals(PingOneSDKErrorType.SERVER_ERROR.errorCode, error!!.code)
    }

    @Test
    fun sendLogsThatThrowsLeavesTheNextCallFree() {
        pair("EU")
        val files = app.filesDir
        val kept = File(files.parent, "files.kept").also { files.renameTo(it) }
        files.writeText("") // a files folder that can't be listed
        assertThrows(NullPointerException::class.java) { PingOne.sendLogs(app) { _, _ -> } }
        files.delete()
        kept.renameTo(files)
        File(files, "pingone.log").writeText("[PingOne] line")
        var outcome: Any? = null
        PingOne.sendLogs(app) { id, e -> outcome = e?.message ?: id }
        assertTrue(mfa.logs.containsKey(poll { outcome }))
    }

    @Test
    fun removePingOneLocalDataLeavesAnUnpairedUntrustedDevice() {
        pair("EU")
        val key = dm.ecKeyPairSa
        PingOne.removePingOneLocalData(app)
        val stored = DataManager(dm.context)
        assertFalse(stored.isApplicationPaired || stored.isApplicationTrusted || dm.isApplicationPaired)
        assertTrue(stored.getRegionsMap().isEmpty() && stored.userTokenJwt == null)
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(key))
        val info = bridge("getPairedUsers")
        assertEquals("get_paired_users_failed", info.code)
        assertEquals(PingOneSDKErrorType.CONFIGURE_ERROR.errorMessage, info.message)
    }
}

/** The log file the start sets up: a class of its own, as androidx.startup initializes once in a JVM. */
@RunWith(RobolectricTestRunner::class)
class SdkCoreLogsTest : SdkCoreBase() {
    /** A bridge call whose promise is not awaited, so that a second call can start while the first runs. */
    private fun call(method: String): PromiseImpl = app.reactNativeHost.reactInstanceManager.currentReactContext!!
        .invoke("PingOne", method, mapOf<String, Any>())!!

    @Test
    fun setSafetyNetApiKeyOnlyLogsAndSendLogsUploadsTheLogFileOnceAtATime() {
        startProviders() // the SDK's start sets up the log file
        trusted() // the start's requests are done
        val requests = mfa.requests.size
        PingOne.setSafetyNetApiKey(app, "key")
        assertTrue(File(app.filesDir, "pingone.log").readText().contains("Deprecated method call - setSafetyNetApiKey"))
        assertEquals(requests, mfa.requests.size)
        pair("EU")
        val first = call("sendLogs")
        val second = call("sendLogs")
        assertTrue(first.await(10_000) && second.await(10_000))
        assertEquals("SEND_LOGS_FAILED", second.code)
        val zip = ZipInputStream(mfa.logs[first.value as String]!!.inputStream())
        assertEquals("pingone.log.zip", zip.nextEntry!!.name)
        assertTrue(String(zip.readBytes()).startsWith("[PingOne] time="))
    }
}

/** With the stand-in stopped: a class of its own, as the stand-in serves every test in its JVM. */
@RunWith(RobolectricTestRunner::class)
class SdkCoreOfflineTest : SdkCoreBase() {
    @Test
    fun withNoServerEachRegionsErrorIsLoggedAndJoined() {
        pair("EU")
        pair("NA")
        mfa.stop()
        Robolectric.setupService(FcmService::class.java).onNewToken("token-" + UUID.randomUUID())
        // onNewToken waits for every region's answer and logs on this thread: the count is final here
        assertEquals(ShadowLog.getLogsForTag("pushNotifications").map { it.msg }.toString(), 2, tokenLogs("token update failed"))
        val info = bridge("getPairedUsers")
        assertEquals("get_paired_users_failed", info.code)
        assertEquals("Internal error; Internal error", info.message)
    }
}
