package com.teltatec.pingonemfa

/**
 * Key rotation order sent by the server with a device's status.
 */
enum class KeyRotationStatus {
    REQUIRED,
    NOT_COMPLETED;

    companion object {
        /**
         * The constant whose name equals [name] ignoring case, or null for any other value.
         */
        fun fromNameIgnoreCase(name: String?): KeyRotationStatus? =
            values().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
