/*
 * Establishes trust with the server for the first stored region as a background job. It returns
 * failure early when no region is stored, or when a device_id in pingidsdk.prefs signals a pending
 * migration. It returns success early when trust already exists or TrustState.isTrustInProgress is
 * set. Otherwise it sets that flag, builds a TrustRequest with the region's two-letter code and
 * sends it blocking through the regional ApiClient. TrustCallback gets the result holder, and the
 * worker returns whatever that holder contains afterwards.
 */
package com.teltatec.pingidsdkv2.startup

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.teltatec.pingonemfa.ApiClient
import com.teltatec.pingonemfa.AustraliaApiClient
import com.teltatec.pingonemfa.CanadaApiClient
import com.teltatec.pingonemfa.DataManager
import com.teltatec.pingonemfa.EuropeApiClient
import com.teltatec.pingonemfa.NorthAmericaApiClient
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.RegionRequestRouter
import com.teltatec.pingonemfa.TrustCallback
import com.teltatec.pingonemfa.TrustRequest
import com.teltatec.pingonemfa.TrustState
import com.teltatec.pingonemfa.TrustWorkerLogger
import kotlin.jvm.internal.Ref
import org.slf4j.Logger

class TrustWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    /**
     * Created on first use from TrustWorkerLogger and also reachable through the companion's
     * getLogger.
     */
    val logger: Logger by lazy(TrustWorkerLogger(this))
    override fun doWork(): Result {
        // Ref.ObjectRef lets TrustCallback replace the result. It starts as success, so success is
        // returned unless the callback changes it.
        val result = Ref.ObjectRef<Result>()
        result.element = Result.success()
        val dataManager = DataManager.instance
        val applicationContext: Context = applicationContext
        val region: Region? = dataManager.getOrCreate(applicationContext).firstRegion
        if (region == null) {
            logger.warn("flow=[ESTABLISH_TRUST] message=\"region is not set\"")
            return Result.failure()
        }
        val prefs: SharedPreferences = applicationContext.getSharedPreferences(
            "pingidsdk.prefs", Context.MODE_PRIVATE
        )
        val deviceId: String? = prefs.getString("device_id", null);
        if (deviceId != null) {
            logger.info("flow=[ESTABLISH_TRUST] message=\"migration expected, trust will be established afterwards\"")
            return Result.failure()
        }
        // if trust is already established there is no need to run this flow
        if (dataManager.getOrCreate(applicationContext).applicationTrusted) {
            return Result.success()
        }
        if (TrustState.isTrustInProgress) {
            logger.info("flow=[ESTABLISH_TRUST] message=\"flow is already running\"")
            return Result.success()
        }
        // Set before sending, so a worker that starts meanwhile returns early at the check above.
        TrustState.isTrustInProgress = true
        logger.info("flow=[ESTABLISH_TRUST] message=\"flow started\"")
        val requestRouter: RegionRequestRouter =
            RegionRequestRouter.instance.getOrCreate(applicationContext)
        val trustRequest = TrustRequest(applicationContext)
        // This when has no else branch, so it must cover every Region. Adding a region means
        // adding a code here and a branch in both mappings below.
        trustRequest.region =
            when (region) {
                Region.NORTH_AMERICA -> "NA"
                Region.EUROPE -> "EU"
                Region.CANADA -> "CA"
                Region.AUSTRALIA -> "AU"
            }
        val callback: TrustCallback = TrustCallback(this, region, result)
        // map the server region code back to a region, unknown codes fall back to North America
        val trustRegion: Region = when (trustRequest.region) {
            "NA" -> Region.NORTH_AMERICA
            "EU" -> Region.EUROPE
            "CA" -> Region.CANADA
            "AU" -> Region.AUSTRALIA
            else -> Region.NORTH_AMERICA
        }
        // The client is picked from the region decoded from the request code. For example, EU
        // gives Region.EUROPE and so EuropeApiClient.INSTANCE.
        val client: ApiClient = when (trustRegion) {
            Region.NORTH_AMERICA -> NorthAmericaApiClient.INSTANCE
            Region.EUROPE -> EuropeApiClient.INSTANCE
            Region.CANADA -> CanadaApiClient.INSTANCE
            Region.AUSTRALIA -> AustraliaApiClient.INSTANCE
        }
        client.sendBlocking(requestRouter.context, trustRequest, callback)
        return result.element
    }

    companion object {
        fun getLogger(trustWorker: TrustWorker): Logger {
            return trustWorker.logger
        }
    }
}
