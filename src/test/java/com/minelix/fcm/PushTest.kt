/*
 * Tests push handling against the MFA server in DeviceHost. It covers FcmService's message intake,
 * NotificationsManager's tray notifications and stored push, the bridge's process, approve, deny
 * and tray methods, authentication codes, and the SDK's remote-notification test. pair() pairs the
 * device with carol in EU and registers the push token once per JVM, because both the SDK and the
 * server keep that state across tests. Many tests get a push from dryPush, which runs
 * testRemoteNotification so that the server sends a dry push to the token. clearStore empties the
 * static stored bundle and object first.
 */
package com.minelix.fcm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonSyntaxException
import com.minelix.DeviceHost
import com.minelix.MainActivity
import com.minelix.MainApplication
import com.minelix.NotificationsManager
import com.minelix.bridge
import com.minelix.pairDevice
import com.minelix.poll
import com.teltatec.pingidsdkv2.AuthenticationObject
import com.teltatec.pingidsdkv2.NotificationTest.TestResult
import com.teltatec.pingidsdkv2.NotificationTest
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneGeo
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.SdkFlowCoordinator
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.EuropeApiClient
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.TestNotificationState
import com.teltatec.pingonemfa.UserActionRequest
import localhost.LocalhostHttps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val mfa get() = DeviceHost.mfa
    /**
     * Created lazily, so the service is built only in tests that use it, against that test's
     * application.
     */
    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    companion object {
        const val USER = "carol"
        const val TOKEN = "fcm-token-1"
        // The SDK and the stand-in keep their state per process: pair once per JVM
        var paired = false
    }

    @Before fun clearStore() {
        NotificationsManager.setNotificationBundle(null)
        NotificationsManager.setNotificationObject(null)
    }

    /**
     * Builds a message with only a data payload, the form FcmService reads here.
     */
    private fun message(data: Map<String, String>) = RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build()

    /** Pairs the device with USER in EU and gives the SDK a push token, as Firebase does, through FcmService. */
    private fun pair() {
        // Waits for trust before the paired check, so tests that skip pairing still wait for the
        // new application's start.
        poll { DataManager.instance.getOrCreate(app).isApplicationTrusted }
        if (paired) return
        pairDevice("EU", USER)
        fcm.onNewToken(TOKEN)
        // Polls until the server has recorded the token.
        poll { mfa.pushTokens.contains(TOKEN) }
        paired = true
    }

    /** Runs PingOne.testRemoteNotification until its token test has reached /testPushToken and the stand-in has sent its dry push in answer; returns that push. */
    private fun dryPush(callback: PingOne.PingOneTestRemoteNotificationCallback = PingOne.PingOneTestRemoteNotificationCallback { _, _, _ -> }): Map<String, String> {
        pair()
        // Counted first, so a new push can be told apart from earlier ones sent to the same token.
        val before = mfa.pushesByToken[TOKEN]?.size ?: 0
        PingOne.testRemoteNotification(app, PingOneGeo.EUROPE, callback)
        // Waits for both the new push and a PASS in the fifth of the six tests.
        poll { (mfa.pushesByToken[TOKEN]?.size ?: 0) > before && TestNotificationState.notificationTests[4].result == TestResult.PASS }
        return mfa.pushesByToken[TOKEN]!!.last()
    }

    @Test fun fcmIgnoresOtherMessagesAndASignedPushStopsInTheSdk() {
        // A message with only "aps" is ignored: nothing is stored.
        fcm.onMessageReceived(message(mapOf("aps" to "{}")))
        assertNull(NotificationsManager.getNotificationBundle())
        pair()
        // JwtHelper.verifyJwt can't split the JWT (its delimiter is blank), so the whole token is read as the push's JSON
        assertThrows(JsonSyntaxException::class.java) { fcm.onMessageReceived(message(mfa.authenticationPush("EU", USER))) }
        assertNull(NotificationsManager.getNotificationBundle())
        assertNull(NotificationsManager.getNotificationObject())
    }

    @Test fun plainNotificationCarriesTitleBodyAndATapIntentOnlyWhenAsked() {
        val intent = Intent().putExtra("title", "Sign in?").putExtra("body", "From the web").putExtra("duration", "120")
        // Without the POST_NOTIFICATIONS permission nothing reaches the tray, even when a tap
        // intent is asked for.
        NotificationsManager(app).buildAndSendPlainNotification(intent, true)
        assertTrue(tray.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With false, the entry shows title and body but has no contentIntent.
        NotificationsManager(app).buildAndSendPlainNotification(intent, false)
        val plain = tray.allNotifications.single()
        assertEquals("Sign in?", plain.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("From the web", plain.extras.getString(Notification.EXTRA_TEXT))
        assertNull(plain.contentIntent)
        NotificationsManager(app).buildAndSendPlainNotification(intent, true)
        // Two entries are now in the tray; the one with a contentIntent is the second, and its
        // intent targets MainActivity with "fromNotification" true and "duration" copied over.
        val tap = shadowOf(tray.allNotifications.single { it.contentIntent != null }.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("fromNotification", false))
        assertEquals("120", tap.getStringExtra("duration"))
    }

    @Test fun bridgeProcessRemoteNotificationCachesWhatTheSdkRecognises() {
        // Without userInfo the call rejects. A payload with only "aps" resolves true but caches
        // nothing. The dry push is cached as a test object.
        assertEquals("PROCESS_REMOTE_NOTIFICATION_FAILED", bridge("processRemoteNotification").code)
        assertEquals(true, bridge("processRemoteNotification", mapOf("userInfo" to mapOf("aps" to "{}"))).value)
        assertNull(NotificationsManager.getNotificationObject())
        assertEquals(true, bridge("processRemoteNotification", mapOf("userInfo" to dryPush())).value)
        assertTrue(NotificationsManager.getNotificationObject()!!.isTest)
    }

    @Test fun approveAndDenyAnswerTheCachedPushAtItsLink() {
        // With nothing cached, both answers reject.
        assertEquals("APPROVAL_FAILED", bridge("approveTransaction").code)
        assertEquals("DENY_FAILED", bridge("denyTransaction").code)
        // Caches a fresh dry push and stores a bundle, then calls the method and waits until the
        // stored bundle has been cleared.
        fun answer(method: String): PromiseImpl {
            bridge("processRemoteNotification", mapOf("userInfo" to dryPush()))
            NotificationsManager.setNotificationBundle(Bundle())
            return bridge(method).also { poll<Boolean> { NotificationsManager.getNotificationBundle() == null } }
        }
        assertEquals(true, answer("approveTransaction").value)
        assertEquals(true, answer("denyTransaction").value)
        // The server's last two recorded actions, taken after the first space of each entry, are
        // APPROVE then DENY.
        assertEquals(listOf("APPROVE", "DENY"), mfa.userActions.takeLast(2).map { it.substringAfter(' ') })
        // With a zero timeout, approve is rejected with APPROVAL_TIMEOUT while deny still resolves
        // true. finally restores 120 because the server is shared with later tests in the JVM.
        mfa.pushTimeoutSeconds = 0
        try {
            assertEquals("APPROVAL_TIMEOUT", answer("approveTransaction").code)
            assertEquals(true, answer("denyTransaction").value)
        } finally {
            mfa.pushTimeoutSeconds = 120
        }
    }

    @Test fun anAnswerWithNoBodyGivesItsStatus() {
        // A local HTTPS server that reads the request body and answers 204 with no body (length
        // -1).
        val server = LocalhostHttps.create().apply {
            createContext("/") { it.requestBody.readAllBytes(); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val request = UserActionRequest(app, Region.EUROPE).apply { url = "https://localhost:${server.address.port}/userActions/t" }
        // The first value of the returned pair is the status code, 204.
        assertEquals(204, EuropeApiClient.INSTANCE.sendRequest(app, request).first)
        server.stop(0)
    }

    @Test fun unactionedNotificationIsTheStoredBundleWhileATrayEntryIsRecent() {
        fun fromTray(maxAge: Int) = bridge("getUnactionedNotificationFromTray", mapOf("maxAgeMillis" to maxAge)).value
        // Without maxAgeMillis the call rejects.
        assertEquals("GET_UNACTIONED_NOTIFICATION_FROM_TRAY_FAILED", bridge("getUnactionedNotificationFromTray").code)
        // The device's clock, which the tray's posting times come from
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationsManager(app).buildAndSendPlainNotification(Intent().putExtra("title", "Sign in?"), true)
        // A recent tray entry but no stored bundle gives null.
        assertNull(fromTray(60_000))
        NotificationsManager.setNotificationBundle(Bundle().apply { putString("PingOne", "a.b.c") })
        // A maxAge of 0 counts no entry as recent, so the result is null even with a stored
        // bundle.
        assertNull(fromTray(0))
        // Within 60 s the stored bundle is returned, and the tray is emptied.
        assertEquals(mapOf("PingOne" to "a.b.c"), (fromTray(60_000) as ReadableMap).toHashMap())
        assertTrue(tray.allNotifications.isEmpty())
    }

    @Test fun authenticationCodeComesBackAndItsApprovalIsRecorded() {
        pair()
        // authenticate turns the code from the server into an object whose first user id is carol.
        val code = mfa.issueAuthenticationCode("EU", USER)
        var auth: AuthenticationObject? = null
        PingOne.authenticate(app, code) { a, _ -> auth = a }
        poll { auth }
        assertEquals(USER, auth!!.users!![0].asJsonObject["id"].asString)
        var status: String? = null
        // The APPROVED status is passed back through the callback and recorded by the server
        // against the code.
        SdkFlowCoordinator.sendAuthenticationStatus(app, auth!!.id!!, auth!!.region, auth!!.code!!, USER, "APPROVED") { s, _ -> status = s }
        assertEquals("APPROVED", poll { status })
        assertEquals("APPROVED", mfa.codeStatus[code])
        var error: PingOneSDKError? = null
        // This code gets a SERVER_ERROR whose userInfo carries httpStatus "404".
        PingOne.authenticate(app, "020000000000") { _, e -> error = e }
        poll { error }
        assertEquals(PingOneSDKErrorType.SERVER_ERROR.errorCode, error!!.code)
        assertEquals("404", error!!.userInfo["httpStatus"])
    }

    @Test fun testRemoteNotificationRunsSixTestsAndTheDeliveredDryPushEndsThem() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var results: Array<NotificationTest>? = null
        var result: TestResult? = null
        val push = dryPush { r, tests, _ -> result = r; results = tests }
        var refused: PingOneSDKError? = null
        // A second run while the first is still going is refused with
        // TEST_REMOTE_NOTIFICATION_ALREADY_RUNNING, and the first callback has not fired yet.
        PingOne.testRemoteNotification(app, PingOneGeo.EUROPE) { _, _, e -> refused = e }
        assertEquals(PingOneSDKErrorType.TEST_REMOTE_NOTIFICATION_ALREADY_RUNNING.errorCode, refused!!.code)
        assertNull(result)
        // Delivering the dry push through FcmService ends the test: the callback gets PASS overall
        // and PASS for each of the six tests.
        fcm.onMessageReceived(message(push))
        assertEquals(TestResult.PASS, result)
        assertEquals(List(6) { TestResult.PASS }, results!!.map { it.result })
        // A dry push is no dotted token: nothing is stored or shown
        assertNull(NotificationsManager.getNotificationBundle())
    }
}
