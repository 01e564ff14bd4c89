/*
 * Rebroadcasts each received intent within the app through LocalBroadcastManager under the
 * PING_AUTHORIZATION action. The original intent is nested as the EXTRA_INTENT extra so in-process
 * listeners can read it.
 */
package com.minelix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class PingAuthorizationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        val pingAuthIntent = Intent("com.minelix.action.PING_AUTHORIZATION")
        pingAuthIntent.putExtra("android.intent.extra.INTENT", intent)
        broadcastManager.sendBroadcast(pingAuthIntent)
    }
}
