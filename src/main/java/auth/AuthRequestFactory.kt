package auth

import android.net.Uri
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.json.JSONObject

/**
 * Builds the sign-in requests once the provider's configuration is known. The client id and the
 * redirect URI are the app's registration at the provider; the redirect scheme is the one
 * AppAuth's RedirectUriReceiverActivity listens on in the manifest.
 */
object AuthRequestFactory {
    private const val CLIENT_ID = "com.minelix.authenticator"
    private const val REDIRECT_URI = "com.minelix:/oauth2redirect"

    fun loginRequest(savedUsername: String?, mobilePayload: String): (AuthorizationServiceConfiguration) -> AuthorizationRequest =
        { config -> builder(config, mapOf("mobilePayload" to mobilePayload)).setLoginHint(savedUsername).build() }

    /** Asks for the pairing key in the ID token; the app pairs with it (pairWithManualEnrollment). */
    fun pairingRequest(mobilePayload: String): (AuthorizationServiceConfiguration) -> AuthorizationRequest =
        { config ->
            builder(config, mapOf("mobilePayload" to mobilePayload))
                .setClaims(JSONObject().put("id_token", JSONObject().put("p1_pairing_key", JSONObject.NULL)))
                .build()
        }

    fun elevatedAccessRequest(pingUserId: String, mobilePayload: String): (AuthorizationServiceConfiguration) -> AuthorizationRequest =
        { config -> builder(config, mapOf("mobilePayload" to mobilePayload, "pingUserId" to pingUserId)).build() }

    private fun builder(config: AuthorizationServiceConfiguration, parameters: Map<String, String>) =
        AuthorizationRequest.Builder(config, CLIENT_ID, ResponseTypeValues.CODE, Uri.parse(REDIRECT_URI))
            .setScope("openid")
            .setAdditionalParameters(parameters)
}
