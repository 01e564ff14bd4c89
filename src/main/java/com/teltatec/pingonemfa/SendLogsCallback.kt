/*
 * Receives the outcome of a log upload and reports it to the caller's send-logs callback.
 * Exceptions and error responses are logged through the sender's logger and turned into errors for
 * the stored region. On success the support id is delivered first, then every file matched by
 * listLogFiles is deleted and logged, and logging is configured again so that it writes to new
 * files.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOne

internal class SendLogsCallback(
    private val callback: PingOne.PingOneSendLogsCallback,
    private val supportId: String,
    private val sender: LogSender,
    private val region: Region
) : ResponseCallback {
    override fun onException(throwable: Throwable) {
        sender.logger.error("flow=[SEND_LOGS] message=\"send logs failed\"", throwable)
        val error = PingOneErrors.fromThrowableForRegion(throwable, region)
        callback.onComplete(null, error)
    }

    override fun onError(statusCode: Int, response: String) {
        sender.logger.error("flow=[SEND_LOGS] message=\"send logs failed with response: \"$response\", statusCode=\"$statusCode\"")
        callback.onComplete(null, PingOneErrors.fromServerResponse(statusCode, InternalErrorCode.ERROR_SERVER_ERROR_SEND_LOGS, response, region))
    }

    override fun onSuccess(response: String) {
        callback.onComplete(supportId, null)

        // successfully sent logs, lets delete log files sent
        val files = LogSender.listLogFiles(sender.context)
        // The list is read again here, so a matching log file created after zipping is deleted
        // too.
        files!!.forEach { file ->
            val size = file.length()
            if (file.delete()) {
                sender.logger.info("flow=[SEND_LOGS] message=\"[deleted file ${file.path}], [file_size=$size]\"")
            } else {
                sender.logger.warn("flow=[SEND_LOGS] message=\"[could not delete file ${file.path}], [file_size=$size]\"")
            }
        }

        // reinitialize the logger after its files were deleted
        LogConfigurator.configure(sender.context)
    }
}
