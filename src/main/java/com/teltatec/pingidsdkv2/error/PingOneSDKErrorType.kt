/*
 * Each constant pairs a numeric code with a default message. The codes run consecutively from
 * 10000 to 10017, one per constant, so the code alone identifies the kind of error.
 */
package com.teltatec.pingidsdkv2.error

/**
 * The kinds of error the SDK reports, each with its code and message.
 */
enum class PingOneSDKErrorType(val errorCode: Int, val errorMessage: String) {
    INTERNAL_ERROR(10000, "Internal error"),
    NO_CONNECTIVITY(10001, "No network connectivity"),
    SERVER_ERROR(10002, "Server error"),
    DEVICE_IS_NOT_PAIRED(10003, "Device is not paired"),
    PASSCODE_NOT_VERIFIED(10004, "One-time passcode is not verified yet"),
    PAIRING_KEY(10005, "Invalid pairing key"),
    AUTHENTICATION_CODE_INVALID(10006, "Invalid authentication code"),
    UNRECOGNIZED_REMOTE_NOTIFICATION(10007, "Unrecognized remote notification"),
    CONFIGURE_ERROR(10008, "SDK is not configured"),
    PUSH_CONFIRMATION_TIMEOUT(10009, "Push confirmation timed out"),
    CANNOT_UPDATE_GEO(10010, "Geo cannot be changed once configured"),
    PAIRING_ALREADY_RUNNING(10011, "Pairing is already running"),
    FAILED_POLICY_REQUIREMENTS(10012, "Device does not meet the policy requirements"),
    MIGRATION_ALREADY_RUNNING(10013, "Migration is already running"),
    TEST_REMOTE_NOTIFICATION_ALREADY_RUNNING(10014, "Remote notification test is already running"),
    AUTH_CANCEL(10015, "Authentication was cancelled"),
    BUNDLE_ID(10016, "Invalid application id"),
    /**
     * A new kind should take the next free code, 10018, to keep the codes unique and consecutive.
     */
    MIGRATION_NOT_NEEDED(10017, "Migration is not needed")
}
