/*
 * Runs the PingOne module's OIDC sign-in methods end to end through AppAuth. A bridge call starts
 * AuthorizationManagementActivity. The test then plays the browser: it passes the authorization
 * URL to DeviceHost.oidc and feeds the redirect it returns to RedirectUriReceiverActivity. It then
 * resumes the management activity so the promise settles. Results are checked by decoding the ID
 * token's claims, and the LocalBroadcastManager singleton is cleared after each test.
 */
package com.minelix

import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import oidcserver.OidcServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Base64

/** The OIDC sign-in jobs through the bridge, against the sign-in stand-in (DeviceHost.oidc). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private lateinit var ctx: ReactContext

    @Before
    fun start() {
        // Without a browser package that has an http/https activity, AppAuth has nowhere to open
        // the authorization URL.
        DeviceHost.installBrowser(app)
        // A started activity is needed for currentReactContext to be non-null.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ctx = app.reactNativeHost.reactInstanceManager.currentReactContext!!
    }

    /** A process has one LocalBroadcastManager; Robolectric's JVM keeps it, with the earlier tests' modules registered. */
    @After
    fun stop() = ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)

    @Test
    fun pairingAuthResolvesTokensWithThePairingKey() {
        // The resolved map carries an access token with its expiry, and the ID token has a
        // "p1_pairing_key" claim.
        val p = signIn("pairingAuth", mapOf("issuerUrl" to DeviceHost.oidc.issuer(), "mobilePayload" to "payload-1"))
        val tokens = p.value as WritableMap
        assertNotNull(tokens.getString("accessToken"))
        assertNotNull(tokens.getString("accessTokenExpirationDate"))
        assertNotNull(claims(tokens.getString("idToken")).optString("p1_pairing_key", null))
    }

    @Test
    fun loginSignsInTheSavedUser() {
        // The ID token's "sub" is the savedUsername that was passed in.
        val p = signIn("login", mapOf("issuerUrl" to DeviceHost.oidc.issuer(), "savedUsername" to "alice", "mobilePayload" to "payload-2"))
        assertEquals("alice", claims((p.value as WritableMap).getString("idToken")).getString("sub"))
    }

    @Test
    fun requestElevatedAccessTokenSignsInThatUser() {
        // Here "sub" comes from pingUserId instead.
        val p = signIn("requestElevatedAccessToken",
            mapOf("issuerUrl" to DeviceHost.oidc.issuer(), "pingUserId" to "user-42", "mobilePayload" to "payload-3"))
        assertEquals("user-42", claims((p.value as WritableMap).getString("idToken")).getString("sub"))
    }

    @Test
    fun signInWorksAfterTheActivityIsReopened() {
        // An activity closed down to destroy, then a new one: sign-in still works with the new
        // activity.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val p = signIn("login", mapOf("issuerUrl" to DeviceHost.oidc.issuer(), "savedUsername" to "bob", "mobilePayload" to "payload-5"))
        assertEquals("bob", claims((p.value as WritableMap).getString("idToken")).getString("sub"))
    }

    @Test
    fun missingArgumentsReject() {
        // Missing either issuerUrl or mobilePayload rejects pairingAuth with PAIRING_FAILED; login
        // without issuerUrl rejects with LOGIN_FAILED.
        assertEquals("PAIRING_FAILED", bridge("pairingAuth", mapOf("mobilePayload" to "p")).code)
        assertEquals("PAIRING_FAILED", bridge("pairingAuth", mapOf("issuerUrl" to DeviceHost.oidc.issuer())).code)
        assertEquals("LOGIN_FAILED", bridge("login", mapOf("mobilePayload" to "p")).code)
    }

    @Test
    fun refusedSignInAndFailedDiscoveryRejectError() {
        // With deny playing the browser, the promise is rejected with code "ERROR" and the refusal
        // message.
        val refused = signIn("login", mapOf("issuerUrl" to DeviceHost.oidc.issuer(), "mobilePayload" to "p"), DeviceHost.oidc::deny)
        assertEquals("ERROR" to "The user refused the sign-in", refused.code to refused.message)
        // A server closed before use gives an issuer URL nothing answers, so discovery fails and
        // the promise is rejected with "ERROR".
        val gone = OidcServer(null).apply { close() }.issuer()
        assertEquals("ERROR", bridge("pairingAuth", mapOf("issuerUrl" to gone, "mobilePayload" to "p")).code)
    }

    /** Calls the bridge method and does the browser's part: opens the authorization URL, hands the redirect back. */
    private fun signIn(method: String, args: Map<String, Any>, browser: (String) -> String = DeviceHost.oidc::authorize): PromiseImpl {
        val p = ctx.invoke("PingOne", method, args)!!
        // Polls until an intent for AuthorizationManagementActivity has been started, then builds
        // the activity from that intent so it runs the flow.
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java,
            poll { started(AuthorizationManagementActivity::class.java.name) }).setup()
        // The management activity has started the browser's intent; its data is the authorization
        // URL, and the browser function returns the redirect URL.
        val redirect = browser(started("org.example.browser")!!.dataString!!)
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create() // finishes in onCreate
        // The receiver has started a new intent for the management activity; delivering it through
        // newIntent and resume completes the token exchange.
        management.pause().newIntent(started(AuthorizationManagementActivity::class.java.name)).resume()
        // await(0) only checks whether the promise has settled; poll keeps the main looper running
        // until it has.
        return poll { p.takeIf { it.await(0) } }
    }

    /** The next started activity intent aimed at that class or package, if any. */
    private fun started(target: String): Intent? {
        // Each call takes started intents off the queue and discards the ones that don't match, so
        // a later call never sees them again.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component?.className == target || intent.`package` == target) return intent
        }
    }

    /**
     * Base64url-decodes the JWT's middle segment into its JSON claims, without checking the
     * signature.
     */
    private fun claims(jwt: String?) = JSONObject(String(Base64.getUrlDecoder().decode(jwt!!.split('.')[1])))
}
