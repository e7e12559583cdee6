/*
 * Acts as a screenless entry point: it sends unpaired devices to the pairing screen, and otherwise
 * starts HeartbeatService and closes at once.
 */
package com.caltenor.agent

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as CalteNorApp
        if (!app.deviceRepository.isPaired()) {
            // Not paired, go to pairing screen
            startActivity(Intent(this, PairingActivity::class.java))
            finish()
            return
        }

        val serviceIntent = Intent(this, HeartbeatService::class.java)
        // From API 26 a foreground start is needed so the service may run and then call
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
        finish() // Activity has done its job
    }
}
