package com.teltatec.pingidsdkv2.migration

/**
 * Outcome of a migration from the older SDK's data, passed to PingOneMigrationStatusCallback.
 */
enum class MigrationStatus {
    IN_PROGRESS,
    NOT_NEEDED,
    FAILED,
    TEMPORARILY_FAILED,
    DONE
}
