package com.teltatec.pingonemfa

/**
 * Process-wide flags that keep the SDK's long-running flows from starting twice.
 */
object TrustState {
    @JvmField var isTrustInProgress = false
    @JvmField var isPairingInProgress = false
    @JvmField var isMigrationInProgress = false
    @JvmField var isSendLogsInProgress = false
    @JvmField var isTestRemoteNotificationInProgress = false
}
