/*
 * Background job that requests device info by handing a DeviceInfoTask to
 * PingOneApiFlows.ensureTrustThen. The listener discards the reply, and doWork returns success
 * without looking at any outcome.
 */
package com.teltatec.pingidsdkv2.startup

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltatec.pingidsdkv2.DeviceInfoTask
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneApiFlows

class GIWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {
        val getInfoResult: Result = Result.success()
        val context = applicationContext
        // the info result is not used here
        val listener: PingOne.PingOneGetInfoCallback =
            PingOne.PingOneGetInfoCallback { _, _ ->
            }
        val task = DeviceInfoTask(context, listener)
        PingOneApiFlows.ensureTrustThen(context, task)
        return getInfoResult
    }
}
