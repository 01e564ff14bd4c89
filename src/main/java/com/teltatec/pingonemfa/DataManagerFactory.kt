package com.teltatec.pingonemfa

import android.content.Context

/**
 * Creates a [DataManager] for the given context.
 */
object DataManagerFactory : (Context) -> DataManager {
    /**
     * Every call builds a new DataManager; no instance is cached or shared.
     */
    override fun invoke(context: Context) = DataManager(context)
}
