package reactutils

import com.facebook.react.bridge.LifecycleEventListener

/**
 * A LifecycleEventListener that ignores every event; override the ones you need.
 */
open class LifecycleEventListenerAdapter : LifecycleEventListener {
    override fun onHostResume() {}

    override fun onHostPause() {}

    override fun onHostDestroy() {}
}
