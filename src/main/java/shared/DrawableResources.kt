package shared

import com.minelix.R

/** The app's drawable resource ids. */
object DrawableResources {
    val notification_icon = R.drawable.notification_icon
}
