/*
 * Background job that runs an attestation check through a fresh SdkFlowCoordinator with a null
 * second argument and reports success once checkAttestation returns.
 */
package com.teltatec.pingidsdkv2.startup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltatec.pingidsdkv2.SdkFlowCoordinator

class CAWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        val coordinator = SdkFlowCoordinator()
        coordinator.checkAttestation(applicationContext, null)
        return Result.success()
    }
}
