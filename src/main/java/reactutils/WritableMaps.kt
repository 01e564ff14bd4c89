package reactutils

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Builds a WritableMap from string (or null) values.
 */
fun writableMapOf(vararg pairs: Pair<String, Any?>): WritableMap {
    val map = Arguments.createMap()
    for ((key, value) in pairs) {
        when (value) {
            null -> map.putNull(key)
            is String -> map.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported value for $key: $value")
        }
    }
    return map
}
