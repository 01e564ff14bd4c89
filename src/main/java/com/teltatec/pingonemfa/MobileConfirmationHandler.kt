/*
 * Sends the user's decision on a push authentication to the region named in the push data. The
 * device must be both paired and trusted, and cancelled pushes are rejected before any request is
 * built. The server reply is handled by a MobileConfirmationCallback.
 */
package com.teltatec.pingonemfa

import android.content.Context
import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.communication.models.UserAction
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class MobileConfirmationHandler {

    internal val logger: Logger by lazy { LoggerFactory.getLogger(this::class.java) }

    fun sendAuthRequest(
        context: Context,
        userAction: UserAction,
        method: String?,
        numberMatching: Int?,
        pushData: PushNotificationModel,
        callback: PingOne.PingOneSDKCallback
    ) {
        logger.info("flow=[MOBILE_CONFIRMATION] message=\"execute ${userAction.name} authentication request\"")
        val dataManager = DataManager.instance
        if (!dataManager.getOrCreate(context).run { isApplicationPaired && isApplicationTrusted }) {
            logger.warn("flow=[MOBILE_CONFIRMATION] message=\"application is not active\"")
            callback.onComplete(PingOneErrors.create(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED))
            return
        }

        // A cancel_auth push ends the flow with AUTH_CANCEL instead of sending the decision.
        if (pushData.pushType.equals("cancel_auth")) {
            logger.warn("flow=[MOBILE_CONFIRMATION] message=\"authentication was cancelled\"")
            callback.onComplete(PingOneErrors.create(PingOneSDKErrorType.AUTH_CANCEL))
            return
        }

        // Unrecognised region codes resolve to NORTH_AMERICA.
        val region = RegionUtils.regionFromServerValue(pushData.region)

        val request = UserActionRequest(
            context = context,
            region = region
        )
        // url is lateinit in UserActionRequest, so it must be assigned before servicePostfix is
        // read.
        request.url = pushData.pingOneLinksModel.linkModel.url
        request.action = userAction.name
        request.method = method

        // Number matching is attached only when the caller supplied a value.
        numberMatching?.let { request.setNumberMatching(it) }
        //  send request
        RegionRequestRouter.instance.getOrCreate(context)
            .route(request, MobileConfirmationCallback(
                mobileConfirmationHandler = this,
                userAction = userAction,
                context = context,
                region = region,
                callback = callback,
            ))
    }
}
