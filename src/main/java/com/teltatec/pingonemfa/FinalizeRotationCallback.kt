/*
 * Ends a key rotation once the finalizeRotation call returns. All three outcomes log and then
 * clear the manager's rotationInProgress flag, so a later rotateKeys order can start again. No
 * other manager state is touched.
 */
package com.teltatec.pingonemfa

/**
 * FinalizeRotation callbacks implementation
 */
class FinalizeRotationCallback(private val manager: KeyRotationManager) : ResponseCallback {

    override fun onSuccess(response: String) {
        manager.logger.info("flow=[KEY_ROTATION] message=\"finalizeRotation request completed successfully\"")
        manager.rotationInProgress.set(false)
    }

    override fun onError(statusCode: Int, response: String) {
        manager.logger.error("flow=[KEY_ROTATION] message=\"Error in finalizeRotation network call with statusCode=$statusCode and response=$response\"")
        manager.rotationInProgress.set(false)
    }

    override fun onException(throwable: Throwable) {
        manager.logger.error("flow=[KEY_ROTATION] message=\"Exception in finalizeRotation network call : \"$throwable")
        manager.rotationInProgress.set(false)
    }
}
