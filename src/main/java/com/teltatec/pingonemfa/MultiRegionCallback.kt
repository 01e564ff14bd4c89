package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOneSDKError
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * One instance per region. Each outcome adds to the shared results or errors list (the regions
 * answer on their own threads, so each add holds the list's lock) and counts the latch down, so
 * the waiter knows this region has answered.
 */
internal class MultiRegionCallback(
    private val handler: MultiRegionAggregator,
    private val region: Region,
    private val request: BaseRequest,
    private val results: ArrayList<Pair<Region, String>>,
    private val latch: CountDownLatch,
    private val errors: ArrayList<PingOneSDKError>,
) : ResponseCallback {
    override fun onException(throwable: Throwable) {
        handler.logger.error(
            "flow=[MULTI_REGION_REQUEST]  region=${region} request=${request.requestType} exception=$throwable"
        )
        synchronized(errors) { errors.add(PingOneErrors.fromThrowableForRegion(throwable, region)) }
        latch.countDown()
    }

    override fun onError(statusCode: Int, response: String) {
        handler.logger.error(
            "flow=[MULTI_REGION_REQUEST]  region=${region} request=${request.requestType} response=$response"
        )
        synchronized(errors) { errors.add(MultiRegionAggregator.createError(handler, region, request, statusCode, response)) }
        latch.countDown()
    }

    @Throws(IOException::class)
    override fun onSuccess(response: String) {
        handler.logger.info(
            "flow=[MULTI_REGION_REQUEST]  region=${region} request=${request.requestType} response=$response"
        )
        // handleResponse runs before the result is recorded, so an exception from it skips both
        // the add and the countdown.
        MultiRegionAggregator.handleResponse(handler, region, request, response)
        synchronized(results) { results.add(Pair(region, response)) }
        latch.countDown()
    }

    override fun onPending(serverResponse: String) {
        // Reported as 417 Expectation Failed
        this.onError(417, serverResponse)
    }
}
