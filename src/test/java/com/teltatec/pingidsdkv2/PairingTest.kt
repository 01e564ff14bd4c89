/*
 * Robolectric tests that drive the PingOne SDK's pairing, passcode, posture and authentication
 * flows against the MFA server that DeviceHost starts. Before every test, unpaired() wipes the
 * SDK's local data and reconfigures it for EUROPE, so every key and code here is issued for "EU".
 * Pairing goes through the React bridge: pair() wraps a pairing key in an ID token and returns the
 * settled promise, whose code is null on success. The server's request log, mfa.requests, shows
 * which calls the SDK made.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.google.gson.JsonSyntaxException
import com.minelix.DeviceHost
import com.minelix.MainApplication
import com.minelix.bridge
import com.minelix.poll
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingidsdkv2.types.OneTimePasscodeInfo
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.TotpHandler
import java.io.FileInputStream
import java.security.KeyStore
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val mfa = DeviceHost.mfa
    /**
     * A getter, so each use opens the file the SDK writes to. Its flags are plain booleans, so a
     * test can change them directly.
     */
    private val prefs get() = app.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE)

    /** An id token as the sign-in provider issues it: unsigned, carrying the pairing key claim. */
    private fun idToken(key: String) = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("{\"sub\":\"u\",\"p1_pairing_key\":\"$key\"}".toByteArray()) + "."

    private fun pair(key: String) = bridge("pairWithManualEnrollment", mapOf("idToken" to idToken(key)))

    /**
     * This only works if getOneTimePassCode calls back before it returns. Otherwise r!! throws.
     */
    private fun passcode(): Pair<OneTimePasscodeInfo?, PingOneSDKError?> {
        var r: Pair<OneTimePasscodeInfo?, PingOneSDKError?>? = null
        PingOne.getOneTimePassCode(app) { info, e -> r = info to e }
        return r!!
    }

    /** Each test starts from an unpaired device, trusted in the app's region (the SDK keeps its state per process). */
    @Before
    fun unpaired() {
        // Waits for the start-up trust to finish, so the wipe does not run in the middle of that
        // flow.
        poll { DataManager.instance.getOrCreate(app).isApplicationTrusted }
        PingOne.removePingOneLocalData(app)
        var done = false
        // The callback's argument is ignored. Trust is polled again because the reconfigure has to
        // set it up anew.
        PingOne.configure(app, PingOneGeo.EUROPE) { done = true }
        poll { done && DataManager.instance.getOrCreate(app).isApplicationTrusted }
    }

    @Test
    fun pairWithManualEnrollmentPairsWithTheKeyInTheToken() {
        // The three keys are checked in order: a key the server refuses, a key whose policy needs
        // an integrity posture, and a plain key.
        assertEquals("PAIRING_FAILED", pair("020000000000").code)
        // The stand-in's policy wants a passing Play Integrity posture; with no Play services the device has none.
        assertEquals("DEVICE_ROOTED", pair(mfa.issuePairingKeyRequiringIntegrity("EU", "bob")).code)
        val ok = pair(mfa.issuePairingKey("EU", "alice"))
        assertNull(ok.code)
        // This compares PairingInfo's toString output, so changing that data class or
        // AuthenticatorModel breaks the assertion.
        assertEquals("PairingInfo(authenticators=[AuthenticatorModel(type=one_time_passcode, status=completed, errorMessage=null)])", ok.value)
    }

    @Test
    fun pairWithManualEnrollmentRejectsATokenWithoutTheKey() {
        // Both the two-dot token and the single segment with no dots end in PAIRING_FAILED, not in
        // an exception.
        assertEquals("PAIRING_FAILED", bridge("pairWithManualEnrollment", mapOf("idToken" to "eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1In0.")).code)
        assertEquals("PAIRING_FAILED", bridge("pairWithManualEnrollment", mapOf("idToken" to "eyJzdWIiOiJ1In0")).code)
    }

    @Test
    fun getOneTimePassCodeGivesTheCurrentWindowOnceVerified() {
        assertEquals(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED.errorCode, passcode().second!!.code)
        pair(mfa.issuePairingKey("EU", "carol"))
        val info = passcode().first!!
        val now = System.currentTimeMillis()
        assertTrue(info.code!!.matches(Regex("\\d{6}")))
        assertEquals(30, info.windowSize)
        // Windows are 30 s long, so a window ends on a multiple of 30000. For example, now=95000
        // gives endMillis=120000. The 1000 ms margin covers a window that ends between the call
        // and the clock read.
        assertEquals(0L, info.endMillis % 30_000)
        assertTrue(info.endMillis > now - 1000 && info.endMillis <= now + 30_000)
    }

    @Test
    fun runOtpTestVerifiesThePasscodeWithTheServer() {
        pair(mfa.issuePairingKey("EU", "dave"))
        // commit() rather than apply(), so the flag is on disk before the SDK reads it.
        prefs.edit().putBoolean("totp_state", false).commit()
        assertEquals(PingOneSDKErrorType.PASSCODE_NOT_VERIFIED.errorCode, passcode().second!!.code)
        TotpHandler().runOtpTest(app)
        // runOtpTest works asynchronously, and the flag turns true once the server has verified
        // the passcode.
        poll { prefs.getBoolean("totp_state", false) }
        assertTrue(mfa.requests.contains("POST /EU/checkOtp"))
        assertNotNull(passcode().first!!.code)
    }

    @Test
    fun pairingAgainSendsThePostureAndStoresItsExpiry() {
        // The device's part: an installed app carries its signing certificate (here the stand-ins' one).
        val store = KeyStore.getInstance("PKCS12")
        // Loads the JVM trust store named by javax.net.ssl.trustStore. Its "localhost" certificate
        // becomes the app's signature.
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, "changeit".toCharArray()) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(store.getCertificate("localhost").encoded))) }
        pair(mfa.issuePairingKey("EU", "erin"))
        PingOne.setGooglePlayIntegrityProjectNumber(app, "123456789012")
        // Only the requests made after this point are checked, so the posture call is tied to the
        // second pairing.
        val before = mfa.requests.size
        assertNull(pair(mfa.issuePairingKey("EU", "erin")).code)
        assertTrue(mfa.requests.subList(before, mfa.requests.size).contains("POST /EU/devicePosture"))
        val expiry = DataManager.instance.getOrCreate(app).regionsMap[Region.EUROPE]!!.savedPostureTimestamp!!
        assertTrue(expiry > System.currentTimeMillis())
    }

    @Test
    fun authenticateTakesTheRegionFromACodePassedAsALink() {
        pair(mfa.issuePairingKey("EU", "grace"))
        var outcome: Any? = null
        // The region is taken from the code inside the link. The outcome holds the error if there
        // is one, and otherwise the result.
        PingOne.authenticate(app, "pingonesdk?authentication_code=" + mfa.issueAuthenticationCode("EU", "grace")) { o, e -> outcome = e ?: o }
        assertTrue(poll { outcome } is AuthenticationObject)
        assertTrue(mfa.requests.contains("POST /EU/authenticationCodes"))
    }

    @Test
    fun processIdTokenCannotReadTheTokenPayload() {
        // The JWT split delimiter is a hidden string: the token is read whole, and Gson rejects it.
        var called = false
        assertThrows(JsonSyntaxException::class.java) {
            PingOne.processIdToken(idToken(mfa.issuePairingKey("EU", "frank"))) { _, _ -> called = true }
        }
        // The exception is thrown before the callback is called.
        assertFalse(called)
    }
}
