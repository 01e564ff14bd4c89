/*
 * Deletes the log files for the owner's context, then sets the owner's state to 2.
 */
package com.teltatec.pingonemfa

class MigrationCleanupAction(@JvmField val owner: LifecycleState) : Function0<Any> {
    override fun invoke(): Any {
        LifecycleState.deleteLogFiles(owner.context)
        owner.state = 2
        return Unit
    }
}
