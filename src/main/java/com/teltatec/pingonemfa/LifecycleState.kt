/*
 * Holds the data version stored for a context, read once at construction. Also offers a cleanup
 * that deletes SDK log files from the app's files directory and clears their logging keys.
 */
package com.teltatec.pingonemfa

import android.content.Context
import java.io.File
import java.util.Locale

class LifecycleState(val context: Context) {

    var state: Int = PreferencesManager.getInstance().getDataVersion(context)

    companion object {
        fun deleteLogFiles(context: Context) {
            val filesList = context.filesDir.listFiles { dir, name ->
                isLogFile(dir, name)
            } ?: return
            for (file: File in filesList) {
                file.delete()
            }
            PreferencesManager.getInstance().clearLoggingKeys(context)
        }

        // Matching ignores case under the default locale. Infix or and and run left to right, so a
        // name must start with pingone or pingidsdk and end with .log; for example, PingOne_1.LOG
        // matches.
        private fun isLogFile(dir: File?, name: String): Boolean {
            return name.lowercase(Locale.getDefault())
                .startsWith("pingone") or name.lowercase(Locale.getDefault())
                .startsWith("pingidsdk") and name.lowercase(Locale.getDefault())
                .endsWith(".log")
        }
    }
}
