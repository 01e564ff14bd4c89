/*
 * Function object that creates a new RegionRequestRouter on every call, with one shared instance
 * held in the companion.
 */
package com.teltatec.pingonemfa

import android.content.Context

class ClientFactory : (Context) -> RegionRequestRouter {

    override fun invoke(context: Context): RegionRequestRouter {
        return RegionRequestRouter(context)
    }

    companion object {

        internal val instance = ClientFactory()
    }
}
