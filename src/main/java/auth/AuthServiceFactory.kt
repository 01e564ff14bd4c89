/*
 * Creates an AppAuth AuthorizationService for an activity, with its network connections opened
 * through AuthConnectionBuilder.
 */
package auth

import android.app.Activity
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService

object AuthServiceFactory {
    fun create(activity: Activity): AuthorizationService =
        AuthorizationService(activity, AppAuthConfiguration.Builder().setConnectionBuilder(AuthConnectionBuilder).build())
}
