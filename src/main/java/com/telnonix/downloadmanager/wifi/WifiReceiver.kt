package com.telnonix.downloadmanager.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.telnonix.downloadmanager.util.isConnectedToWifi

/**
 * Registered in the manifest for connectivity changes; starts the Wi-Fi scheduled downloads once
 * Wi-Fi is connected.
 */
class WifiReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Each connectivity broadcast while on Wi-Fi starts the service again, so the service gets
        // a start for each one.
        if (context.isConnectedToWifi()) {
            context.startService(Intent(context, WifiConnectedService::class.java))
        }
    }
}
