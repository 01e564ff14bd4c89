package channels

import android.app.Application

/**
 * The id of the app's one notification channel.
 */
class ChannelIdProvider(private val application: Application) {
    fun getChannelId(): String = application.packageName + ".notifications"
}
