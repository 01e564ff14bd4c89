package example

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import com.minelix.DeviceHost
import com.minelix.MainActivity
import com.minelix.MainApplication
import com.minelix.fcm.FcmService
import com.teltatec.pingonemfa.DataManager
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Base64

/**
 * The start: the app in Robolectric (DeviceHost has started the stand-in servers), with this class
 * playing the JavaScript side. It reads the file named by the system property `calls`, one line each:
 *   Module.method {json}   a bridge call; its outcome is printed once it settles (at the latest before the next call)
 *   @browser               the browser opens the pending sign-in at the OIDC stand-in and hands the redirect back
 *   @push auth | {json}    Firebase delivers a push: the MFA stand-in's authentication push for the signed-in user, or this data map
 *   @resume                the app goes to the background and comes back to the foreground
 *   @wait <ms>             time passes
 * In params, $issuer is the OIDC stand-in's issuer URL, $last the previous result and $last.key one of its keys.
 * mvn test -Dtest=Start -Dcalls=example/calls.txt -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val pending = mutableListOf<PromiseImpl>()
    private var last: Any? = null
    /** The user the last sign-in's id token names (its sub), whom the MFA stand-in paired. */
    private var user: String? = null
    private var events = 0
    private lateinit var ctx: ReactContext

    @Test fun run() {
        val calls = System.getProperty("calls") ?: return
        DeviceHost.installBrowser(app)
        // Android creates the manifest's providers at process start; Robolectric only when their authority is first asked for.
        listOf("androidx-startup", "firebaseinitprovider").forEach { app.contentResolver.acquireContentProviderClient("com.minelix.$it") }
        poll(10_000) { DataManager.instance.getOrCreate(app).isApplicationTrusted }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        ctx = app.reactNativeHost.reactInstanceManager.currentReactContext!!
        ShadowLog.getLogsForTag("MainApplication").forEach { println("# MainApplication: ${it.msg}") }
        for (line in File(calls).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (head, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            if (!head.startsWith("@")) settle()
            println("> $line")
            try {
                when (head) {
                    "@browser" -> browser()
                    // the sign-in stand-in (DeviceHost) issues its pairing keys in NA
                    "@push" -> push(if (rest == "auth") DeviceHost.mfa.authenticationPush("NA", user) else map(JSONObject(rest)).mapValues { "${it.value}" })
                    "@resume" -> activity.pause().resume()
                    "@wait" -> poll(rest.toLong()) { false }
                    else -> head.split('.').let { (module, method) -> pending += ctx.invoke(module, method, params(rest))!! }
                }
            } catch (e: Exception) {
                println("  threw ${"${e.cause ?: e}".lines().first()}")
            }
            poll(200) { false }
            report()
        }
        settle()
    }

    private fun params(text: String) = map(JSONObject(text.ifEmpty { "{}" }.replace("\$issuer", DeviceHost.oidc.issuer())
        .replace(Regex("\\\$last(\\.(\\w+))?")) { m -> "${if (m.groupValues[2].isEmpty()) last else (last as ReadableMap).toHashMap()[m.groupValues[2]]}" }))

    private fun map(json: JSONObject): Map<String, Any> =
        json.keys().asSequence().associateWith { json.get(it).let { v -> if (v is JSONObject) map(v) else v } }

    /** Waits for the pending calls (up to 30 s each), as JavaScript awaits one before its next call. */
    private fun settle() {
        pending.toList().forEach { p -> poll(30_000) { p.await(0) } }
        report()
    }

    /** Prints the calls settled since the last report and the events sent to JavaScript. */
    private fun report() {
        pending.filter { it.await(0) }.forEach { p ->
            pending.remove(p)
            if (p.code != null) println("  reject ${p.code}: ${p.message}") else {
                last = p.value
                (last as? ReadableMap)?.getString("idToken")?.let { user = JSONObject(String(Base64.getUrlDecoder().decode(it.split('.')[1]))).getString("sub") }
                println("  resolve ${short(last)}")
            }
        }
        ctx.emittedEvents.drop(events).forEach { (name, data) -> println("  event $name ${short(data)}"); events++ }
    }

    private fun short(value: Any?) = "$value".replace(Regex("[\\w\\-]{40,}(\\.[\\w\\-]*)*")) { it.value.take(16) + "…" }

    /** AppAuth's activity opens the browser at the authorization URL; the redirect comes back through RedirectUriReceiverActivity. */
    private fun browser() {
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java,
            poll(10_000) { started(AuthorizationManagementActivity::class.java.name) }).setup()
        val url = started("org.example.browser")!!.dataString!!
        val redirect = DeviceHost.oidc.authorize(url)
        println("  browser ${short(url.substringBefore('?'))} -> ${short(redirect)}")
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create() // it forwards and finishes in onCreate
        management.pause().newIntent(started(AuthorizationManagementActivity::class.java.name)).resume()
    }

    private fun push(data: Map<String, String>) {
        println("  push ${short(JSONObject(data))}")
        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
    }

    /** The next started activity intent aimed at that class or package, if any. */
    private fun started(target: String): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component?.className == target || intent.`package` == target) return intent
        }
    }

    /** Idles the main looper until what() gives a value other than null or false, or the time is up. */
    private fun <T> poll(millis: Long, what: () -> T?): T? {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.takeIf { it != false }?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(10)
        }
    }
}
