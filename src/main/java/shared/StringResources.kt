package shared

import com.minelix.R

/** The app's string resource ids. */
object StringResources {
    val notification_channel_name = R.string.notification_channel_name
    val notification_channel_description = R.string.notification_channel_description
}
