package reactsetup

import android.content.Context
import com.facebook.react.ReactInstanceManager

/**
 * Hook for debug tools on the React instance. This is the release build, which adds none, so it
 * does nothing.
 */
object ReactInstanceInitializer {
    fun initialize(context: Context, reactInstanceManager: ReactInstanceManager) {
    }
}
