/*
 * Queues the startup work each time the observed lifecycle reaches onStart. It logs the main
 * region held by DataManager. It then enqueues five one-time workers as one uniquely named
 * WorkManager chain in fixed order: TrustWorker, CAWorker, UMWorker, GIWorker, TestOTPWorker. Each
 * step runs only after the one before it succeeds.
 */
package com.teltatec.pingonemfa

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.teltatec.pingidsdkv2.startup.CAWorker
import com.teltatec.pingidsdkv2.startup.GIWorker
import com.teltatec.pingidsdkv2.startup.TestOTPWorker
import com.teltatec.pingidsdkv2.startup.TrustWorker
import com.teltatec.pingidsdkv2.startup.UMWorker
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class StartupLifecycleObserver(private val context: Context) : DefaultLifecycleObserver {
    private val logger: Logger = LoggerFactory.getLogger(StartupLifecycleObserver::class.java)

    init {
        logger.debug("flow=[ROOT] message=\"lifecycle observer registered\"")
    }

    /**
     * On start of the process lifecycle observer schedule the initialization workers into the
     * queue.
     */
    override fun onStart(owner: LifecycleOwner) {
        val trace: String = MethodTrace.formatWithThreadName("PingOneLifecycleObserver.start()")
        val region: Region? = DataManager.getOrCreate(context).region
        // region is null until a main region is stored, and is then logged as null.
        logger.info("flow=[ROOT] message=\"lifecycle observer triggered on thread " + trace + " main region is set to " + region?.name + "\"")
        val workManager: WorkManager = WorkManager.getInstance(context)
        val start = OneTimeWorkRequest.Builder(
            TrustWorker::class.java
        ).build()
        val ca = OneTimeWorkRequest.Builder(CAWorker::class.java).build()
        val um = OneTimeWorkRequest.Builder(UMWorker::class.java).build()
        val gi = OneTimeWorkRequest.Builder(GIWorker::class.java).build()
        val ot = OneTimeWorkRequest.Builder(TestOTPWorker::class.java).build()
        // With KEEP, an onStart that happens while a chain of this name is still pending or
        // running adds nothing, so repeated starts do not stack duplicate chains. Once that chain
        // has finished, the next onStart queues a new one.
        workManager.beginUniqueWork(
            "ping_one_startup_chain_of_unique_work",
            ExistingWorkPolicy.KEEP, start
        )
            .then(ca)
            .then(um)
            .then(gi)
            .then(ot)
            .enqueue()
    }
}
