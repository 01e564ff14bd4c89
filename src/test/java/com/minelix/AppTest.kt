/*
 * Tests MainApplication's start, MainActivity's launch and resume behaviour, and the bridge's
 * notification getters under Robolectric. NotificationsManager keeps the initial and notification
 * bundles in static fields that survive between tests, so clearStore empties both first. bundle is
 * the notification payload used throughout, with a title and a "PingOne" entry.
 */
package com.minelix

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import com.facebook.react.bridge.ReadableMap
import com.teltatec.pingonemfa.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Getters, not stored values, so each access reads the application and React context
     * Robolectric made for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val ctx get() = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    private val bundle = Bundle().apply { putString("title", "Sign in?"); putString("PingOne", "a.b.c") }

    @Before fun clearStore() {
        NotificationsManager.setInitialBundle(null)
        NotificationsManager.setNotificationBundle(null)
    }

    @Test fun appStartConfiguresTheSdkAndRegistersTheModules() {
        val dm = DataManager.instance.getOrCreate(app) as DataManager
        // Waits for the start to log under "MainApplication"; single() then requires exactly one
        // entry, the success message.
        poll { ShadowLog.getLogsForTag("MainApplication").isNotEmpty() }
        assertEquals("PingOne SDK initialized successfully", ShadowLog.getLogsForTag("MainApplication").single().msg)
        assertTrue(dm.isApplicationTrusted)
        assertEquals("YOUR_PLAY_INTEGRITY_PROJECT_NUMBER", dm.gcpn)
        assertTrue(ctx.getNativeModule("PingOne") is PingOneModule)
        assertTrue(ctx.getNativeModule("AppStateAndroid") is AppStateAndroidPlugin)
    }

    @Test fun mainActivityOpensSecureAndTakesTheNotificationBundle() {
        NotificationsManager.setNotificationBundle(bundle)
        // Launched without "fromNotification", the activity leaves the initial bundle null
        // although a notification bundle is stored.
        Robolectric.buildActivity(MainActivity::class.java).setup() // from the launcher: no initial bundle
        assertNull(NotificationsManager.getInitialBundle())
        // With "fromNotification" true, the activity shows the launch dialog, sets FLAG_SECURE,
        // marks the app foreground and copies the stored notification bundle into the initial
        // bundle.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("fromNotification", true)).setup()
        val launch: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(launch.isShowing)
        assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(app.isAppForeground())
        assertEquals(bundle, NotificationsManager.getInitialBundle())
        // Taking the activity down to destroy turns isAppForeground back to false.
        controller.pause().stop().destroy()
        assertFalse(app.isAppForeground())
    }

    @Test fun tapAfterTheProcessEndedTakesTheNotificationFromTheIntent() {
        // A new process: the store is empty, the tap intent carries the notification's extras
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("fromNotification", true).putExtra("title", "Sign in?")).setup()
        // With nothing stored, the extras of the tap intent become the initial bundle, so its
        // title is read back.
        assertEquals("Sign in?", NotificationsManager.getInitialBundle()?.getString("title"))
    }

    @Test fun bridgeReturnsTheInitialBundleOrNull() {
        // Both methods resolve null while nothing is stored, then the same stored bundle as a map,
        // so they are checked together.
        for (method in listOf("getAppClosedNotification", "getNativeDebugInfo")) {
            assertNull(bridge(method).value)
        }
        NotificationsManager.setInitialBundle(bundle)
        for (method in listOf("getAppClosedNotification", "getNativeDebugInfo")) {
            assertEquals(mapOf("title" to "Sign in?", "PingOne" to "a.b.c"), (bridge(method).value as ReadableMap).toHashMap())
        }
    }

    @Test fun hostResumeEmitsTheStoredBundleUnlessATrayEntryIsRecent() {
        // The resume inside setup emits nothing, because no bundle is stored yet.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(ctx.emittedEvents.isEmpty())
        NotificationsManager.setNotificationBundle(bundle)
        // A stored bundle is emitted once on the next resume, as "remoteNotificationReceived" with
        // the bundle's fields.
        controller.pause().resume()
        val (name, data) = ctx.emittedEvents.single()
        assertEquals("remoteNotificationReceived", name)
        assertEquals("Sign in?", (data as ReadableMap).getString("title"))

        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) // a device's clock is the real time, not boot time
        // With a fresh entry in the tray, the next resume emits nothing, so the count stays at 1.
        app.getSystemService(NotificationManager::class.java)!!.notify(1, Notification.Builder(app, "c").setSmallIcon(R.drawable.notification_icon).build())
        controller.pause().resume()
        assertEquals(1, ctx.emittedEvents.size)
    }
}
