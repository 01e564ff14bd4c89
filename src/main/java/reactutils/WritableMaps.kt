package reactutils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Builds a WritableMap from string (or null) values.
 */
fun writableMapOf(vararg pairs: Pair<String, String?>): WritableMap {
    val map = Arguments.createMap()
    for ((key, value) in pairs) {
        map.putString(key, value)
    }
    return map
}
