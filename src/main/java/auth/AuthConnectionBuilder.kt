package auth

import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * Opens the sign-in provider's connections (discovery and token requests): HTTPS only, trusted
 * through the platform's trust store.
 */
object AuthConnectionBuilder : ConnectionBuilder by DefaultConnectionBuilder.INSTANCE
