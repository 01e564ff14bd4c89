/*
 * Background job that pushes metadata through SdkFlowCoordinator.updateMetadata and turns a
 * reported error into a failed work result.
 */
package com.teltatec.pingidsdkv2.startup

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError
import com.teltatec.pingidsdkv2.SdkFlowCoordinator
import kotlin.jvm.internal.Ref

class UMWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        // The holder starts as success. The callback lambda can write failure into it, and doWork
        // returns the holder's value as it stands when updateMetadata returns.
        val result = Ref.ObjectRef<Result>()
        result.element = Result.success()
        val updateMetadataCallback = PingOne.PingOneSDKCallback { pingOneSdkError: PingOneSDKError? ->
            setFailureResult(
                result,
                pingOneSdkError
            )
        }
        val context = applicationContext
        SdkFlowCoordinator.updateMetadata(context, updateMetadataCallback)
        return result.element
    }

    companion object {
        private fun setFailureResult(
            result: Ref.ObjectRef<ListenableWorker.Result>,
            pingOneSdkError: PingOneSDKError?
        ) {
            // A null error leaves the held result untouched, so only a non-null error marks the
            // run as failed.
            if (pingOneSdkError != null) {
                result.element = ListenableWorker.Result.failure()
            }
        }
    }
}
