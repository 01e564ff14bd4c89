/*
 * Converts throwables and failed server responses into PingOneSDKError values, choosing an error
 * type and filling userInfo with type, internal code, geo and raw detail. fromThrowableForRegion
 * builds on fromThrowable and relabels its result as a server error for a region.
 * fromServerResponse reads the optional JSON error body to refine the error type.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.text.ParseException

internal object PingOneErrors {

    fun create(errorType: PingOneSDKErrorType): PingOneSDKError {
        return PingOneSDKError(errorType.errorCode, errorType.errorMessage)
    }

    fun fromThrowable(throwable: Throwable): PingOneSDKError {
        var sdkError = create(PingOneSDKErrorType.INTERNAL_ERROR)

        // Branches are tried in order, so an UnknownHostException, which is itself an IOException,
        // becomes NO_CONNECTIVITY with code 30001 rather than 30010. Any unmatched throwable keeps
        // INTERNAL_ERROR with no internal code.
        when (throwable) {
            is UnknownHostException -> {
                sdkError = create(PingOneSDKErrorType.NO_CONNECTIVITY)
                sdkError.userInfo["InternalErrorCode"] = "30001"
            }
            is ParseException -> sdkError.userInfo["InternalErrorCode"] = "30002"
            is InvalidKeySpecException -> sdkError.userInfo["InternalErrorCode"] = "30004"
            is NoSuchAlgorithmException -> sdkError.userInfo["InternalErrorCode"] = "30005"
            is IOException -> sdkError.userInfo["InternalErrorCode"] = "30010"
            is org.jose4j.lang.JoseException -> {
                sdkError.userInfo["InternalErrorCode"] = "30003"
            }
        }

        sdkError.userInfo["type"] = "SDK"
        // The full stack trace, including causes, is rendered to a string and stored under
        // InternalError.
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter, true)
        throwable.printStackTrace(printWriter)
        val errorText = stringWriter.buffer.toString()
        sdkError.userInfo["InternalError"] = errorText
        return sdkError
    }

    fun fromThrowableForRegion(throwable: Throwable, region: Region): PingOneSDKError {
        val sdkError = fromThrowable(throwable)
        // Overwrites the SDK type set by fromThrowable and tags the error with the region name.
        sdkError.userInfo["type"] = "SERVER"
        sdkError.userInfo["geo"] = region.name
        return sdkError
    }

    fun fromServerResponse(
        httpStatus: Int, internalErrorCode: InternalErrorCode, body: String, region: Region
    ): PingOneSDKError {
        var error = create(PingOneSDKErrorType.SERVER_ERROR)

        // The body is mapped to the error model only when it is valid JSON
        val isValidJson = try {
            com.google.gson.JsonParser.parseString(body)
            true
        } catch (e: com.google.gson.JsonSyntaxException) {
            false
        }
        // A body that is not valid JSON yields a null model, so the type stays SERVER_ERROR while
        // the raw body is still kept in InternalError.
        val serverErrorResponse: ServerErrorResponse? =
            if (isValidJson) com.google.gson.Gson().fromJson(body, ServerErrorResponse::class.java) else null

        val inner = serverErrorResponse?.details?.let {
            it[0]
        }

        val innerError = inner?.innerError

        val actual = innerError?.actual

        // Only the first detail entry is consulted, both here and for the target check.
        if (actual != null && actual.equals("push_confirmation_timed_out", ignoreCase = true)) {
            error = create(PingOneSDKErrorType.PUSH_CONFIRMATION_TIMEOUT)
        }

        // The target check runs after the timeout check, so a details[0] with target pairingKey
        // yields PAIRING_KEY even when actual is push_confirmation_timed_out.
        val details = serverErrorResponse?.details
        val target = details?.get(0)?.target ?: ""
        if (target == "pairingKey") {
            error = create(PingOneSDKErrorType.PAIRING_KEY)
        } else if (target == "bundleId") {
            error = create(PingOneSDKErrorType.BUNDLE_ID)
        }

        error.userInfo["type"] = "SERVER"
        error.userInfo["geo"] = region.name
        error.userInfo["httpStatus"] = (httpStatus).toString()
        error.userInfo["InternalErrorCode"] = internalErrorCode.code
        error.userInfo["InternalError"] = body

        return error
    }
}
