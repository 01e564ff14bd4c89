package com.minelix

import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.TrustState
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [what] gives something other than null or false; fails after 20 s. */
fun <T> poll(what: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Android creates the manifest's providers at process start; Robolectric only when their authority is first asked for.
 * androidx.startup's runs the SDK's start (PingOneSDKInitializer: data migration, log file, lifecycle observer), once in a JVM.
 */
fun startProviders() {
    RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.minelix.androidx-startup")
}

/** The JavaScript side's part: calls a PingOne bridge method and waits for its promise to settle. */
fun bridge(method: String, args: Map<String, Any> = mapOf()): PromiseImpl {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val p = app.reactNativeHost.reactInstanceManager.currentReactContext!!.invoke("PingOne", method, args)!!
    return poll { p.takeIf { it.await(0) } }
}

/** Pairs the device, once the app's start has trusted it, with the user in the region (NA, EU) through PingOne.pair. */
fun pairDevice(region: String, user: String) {
    val app = RuntimeEnvironment.getApplication()
    poll { DataManager.instance.getOrCreate(app).isApplicationTrusted && !TrustState.isTrustInProgress }
    var outcome: Any? = null
    PingOne.pair(app, DeviceHost.mfa.issuePairingKey(region, user)) { _, e -> outcome = e ?: "paired" }
    assertEquals("paired", poll { outcome })
}
