package com.teltatec.pingidsdkv2

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import com.minelix.DeviceHost
import com.minelix.MainActivity
import com.minelix.MainApplication
import com.minelix.bridge
import com.minelix.pairDevice
import com.minelix.poll
import com.minelix.startProviders
import com.teltatec.pingidsdkv2.startup.TrustWorker
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.KeyRotationManager
import com.teltatec.pingonemfa.PreferencesManager
import com.teltatec.pingonemfa.StartupLifecycleObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.slf4j.LoggerFactory
import java.io.File
import java.util.concurrent.Executors

private val app get() = RuntimeEnvironment.getApplication() as MainApplication

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun appStartRunsTheSdkInitializer() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val observers = lifecycle.observerCount
        assertEquals(0, PreferencesManager.getInstance().getDataVersion(app))
        startProviders()
        assertEquals(3, PreferencesManager.getInstance().getDataVersion(app))
        assertTrue(File(app.filesDir, "pingone.log").readText().contains("Logback configured"))
        assertEquals(observers + 1, lifecycle.observerCount)
    }

    @Test
    fun trustWorkerTrustsAgainUnlessMigrationIsPending() {
        val dm = DataManager.getOrCreate(app)
        poll { dm.isApplicationTrusted }
        val worker = { TestWorkerBuilder.from(app, TrustWorker::class.java, Executors.newSingleThreadExecutor()).build() }
        val before = DeviceHost.mfa.requests.size
        val older = app.getSharedPreferences("pingidsdk.prefs", 0)
        older.edit().putString("device_id", "v1").commit()
        assertEquals(Result.failure(), worker().doWork())
        older.edit().clear().commit()
        dm.isApplicationTrusted = false // trust lost, as when the start's trust request failed
        assertEquals(Result.success(), worker().doWork())
        assertEquals(listOf("POST /EU/trust"), DeviceHost.mfa.requests.drop(before))
        assertTrue(dm.isApplicationTrusted)
    }

    @Test
    fun keyRotationOrderedByTheServerStopsAtTheSigner() {
        pairDevice("EU", "user-k")
        DeviceHost.mfa.requestKeyRotation("EU", "user-k")
        val logged = java.util.concurrent.CopyOnWriteArrayList<String>()
        (LoggerFactory.getLogger(KeyRotationManager::class.java) as Logger).addAppender(object : AppenderBase<ILoggingEvent>() {
            override fun append(e: ILoggingEvent) { logged += e.formattedMessage }
        }.apply { start() })
        assertEquals(null, bridge("getPairedUsers").code)
        // SignerFactory's blanked algorithm names match no signer, so the rotation ends before any new key is made.
        val stop = "exception in key rotation process: java.lang.Exception: Invalid algorithm"
        poll { logged.any { it.contains(stop) } }
        assertTrue(logged[0].contains("received an order to rotate keys with keyRotationStatus REQUIRED"))
        assertFalse(KeyRotationManager.getOrCreate(app).rotationInProgress.get())
        assertFalse(DeviceHost.mfa.requests.any { it.endsWith("/updatePublicKey") })
    }
}

@RunWith(RobolectricTestRunner::class)
class StartupChainTest {
    @Test
    fun foregroundRunsTheStartupChainOnce() {
        startProviders()
        pairDevice("EU", "user-c")
        // A passcode the server has not confirmed yet, so the chain's passcode check has work to do.
        app.getSharedPreferences("pingidsdkv2.prefs", 0).edit().putBoolean("totp_state", false).commit()
        val before = DeviceHost.mfa.requests.size
        val chain = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("ping_one_startup_chain_of_unique_work").get() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = chain().map { it.id }.toSet()
        assertEquals(5, first.size)
        // Another start while the chain is pending keeps it (KEEP).
        StartupLifecycleObserver(app).onStart(ProcessLifecycleOwner.get())
        assertEquals(first, chain().map { it.id }.toSet())
        assertEquals(setOf("TrustWorker", "CAWorker", "UMWorker", "GIWorker", "TestOTPWorker"),
            chain().flatMap { it.tags }.map { it.substringAfterLast('.') }.toSet())
        val passcodeConfirmed = { app.getSharedPreferences("pingidsdkv2.prefs", 0).getBoolean("totp_state", false) }
        poll { chain().all { it.state == WorkInfo.State.SUCCEEDED } && passcodeConfirmed() }
        // Trust is in place and Play Integrity has no project number: those steps succeed without a request.
        assertEquals(listOf("POST /EU/metadata", "POST /EU/deviceInfo", "POST /EU/checkOtp"),
            DeviceHost.mfa.requests.drop(before))
    }
}
