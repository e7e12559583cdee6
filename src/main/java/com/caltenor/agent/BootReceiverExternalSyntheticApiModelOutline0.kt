/*
 * Static helpers that wrap API 26 calls: building a NotificationChannel, and calling
 * startForegroundService from MainActivity or PairingActivity. Callers must check the SDK level
 * first, since these calls exist only from API 26.
 */
package com.caltenor.agent

import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Intent

internal object BootReceiverExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m(mainActivity: MainActivity, intent: Intent): ComponentName? {
        return mainActivity.startForegroundService(intent)
    }

    @JvmStatic
    fun m(pairingActivity: PairingActivity, intent: Intent): ComponentName? {
        return pairingActivity.startForegroundService(intent)
    }

    @JvmStatic
    fun m() {}
}
