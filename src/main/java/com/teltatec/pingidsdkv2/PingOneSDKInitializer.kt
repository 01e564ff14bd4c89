/*
 * Runs at app startup through the AndroidX Startup `Initializer` contract. It applies a
 * lifecycle-state block, configures logging, then registers a startup observer on the process
 * lifecycle and returns `Done`. It depends on no other initializers.
 */
package com.teltatec.pingidsdkv2

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import com.teltatec.pingonemfa.EmptyBody
import com.teltatec.pingonemfa.LifecycleState
import com.teltatec.pingonemfa.LogConfigurator
import com.teltatec.pingonemfa.StartupLifecycleObserver
import com.teltatec.pingonemfa.StateSwitchBlock
import common.Done

class PingOneSDKInitializer : Initializer<Done?> {
    override fun create(context: Context): Done {
        StateSwitchBlock(LifecycleState(context))(EmptyBody())
        LogConfigurator.configure(context)
        ProcessLifecycleOwner.get().lifecycle.addObserver(StartupLifecycleObserver(context))
        return Done
    }

    override fun dependencies(): List<Class<Initializer<*>>> {
        return emptyList()
    }

}
