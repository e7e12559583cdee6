/*
 * Runs a foreground service that loads the stored device credentials and then repeatedly posts a
 * status report to the API, authorised with the device token as a bearer token. The report holds
 * the OS release, uptime, network type and a timestamp. A successful reply clears the failure
 * count, adopts any server-supplied interval and waits that long before the next report. A 403
 * reply stops the service, while other error codes and thrown exceptions go through a growing
 * backoff delay before the loop tries again. Cancelling the coroutine scope in onDestroy ends the
 * loop.
 */
package com.caltenor.agent

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.time.Instant
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HeartbeatService : Service() {

    /**
     * Set after the first start so that further start commands to this instance don't launch a
     * second loop.
     */
    private var isRunning = false
    /**
     * Defaults to 60 s; a successful reply can replace it, and it is also the pause used after
     * maxRetries failures.
     */
    private var heartbeatIntervalMs: Long = 60000
    /**
     * Counts consecutive failures; reset on success or once maxRetries is reached.
     */
    private var retryAttempts = 0
    private val maxRetries = 5
    /**
     * The IO dispatcher suits the blocking network calls, and onDestroy cancels this scope to end
     * the loop.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isRunning) {
            startForegroundService()
            startHeartbeatLoop()
            isRunning = true
        }
        return START_STICKY
    }

    private fun startForegroundService() {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, "heartbeat_channel")
            .setContentTitle("CalteNor Active")
            .setContentText("Monitoring device status...")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .build()

        // Android 8+ expects a service launched through startForegroundService to call this
        // promptly.
        startForeground(1, notification)
    }

    private fun startHeartbeatLoop() {
        serviceScope.launch {
            val app = application as CalteNorApp
            // Read once, so every request in the loop uses the same uuid and token.
            val creds = app.deviceRepository.getCredentials()

            if (creds == null) {
                Log.w("CalteNor", "Device not paired, stopping service")
                stopSelf()
                return@launch
            }

            while (isActive) {
                try {
                    Log.d("CalteNor", "Sending Heartbeat for ${creds.uuid}")
                    val payload = buildHeartbeatRequest(creds)
                    val response = app.apiService.sendHeartbeat(
                        "Bearer ${creds.token}",
                        payload
                    )

                    if (response.isSuccessful && response.body() != null) {
                        val resBody = response.body()!!
                        Log.d("CalteNor", "Heartbeat Success: ${resBody.status}")
                        retryAttempts = 0
                        resBody.heartbeat_config?.let {
                            // For example, interval_seconds 30 gives 30000 ms; the value persists
                            // for later cycles even if later replies omit the config.
                            heartbeatIntervalMs = it.interval_seconds * 1000L
                            Log.d("CalteNor", "Server interval: ${it.interval_seconds}s")
                        }
                        delay(heartbeatIntervalMs)
                    } else if (response.code() == 403) {
                        Log.w("CalteNor", "Device disabled by admin (403). Stopping heartbeat service.")
                        stopSelf()   // stops the foreground service
                        break
                    } else {
                        Log.e("CalteNor", "Heartbeat Failed: ${response.code()}")
                        handleFailure()
                    }

                } catch (e: Exception) {
                    Log.e("CalteNor", "Heartbeat Error", e)
                    handleFailure()
                }
            }
        }
    }

    /**
     * With maxRetries 5, failures 1 to 4 wait 2, 4, 8 and 16 s, so the 60 s cap is not reached;
     * the fifth failure resets the counter and waits the full heartbeat interval.
     */
    private suspend fun handleFailure() {
        retryAttempts++
        if (retryAttempts >= maxRetries) {
            Log.w("CalteNor", "Max retries reached, resetting")
            retryAttempts = 0
            delay(heartbeatIntervalMs)
        } else {
            val backoffDelay = minOf(2.0.pow(retryAttempts).toLong(), 60L)
            Log.d("CalteNor", "Retry #$retryAttempts after ${backoffDelay}s")
            delay(backoffDelay * 1000)
        }
    }

    private fun buildHeartbeatRequest(creds: DeviceCredentials): HeartbeatRequest {
        val osVersion = Build.VERSION.RELEASE
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so this is whole
        // seconds.
        val uptime = SystemClock.elapsedRealtime() / 1000
        val netStatus = getNetworkStatus()
        // Gives an ISO-8601 instant on API 26+, otherwise epoch milliseconds as a string.
        val timestamp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Instant.now().toString()
        } else {
            System.currentTimeMillis().toString()
        }

        return HeartbeatRequest(
            device_uuid = creds.uuid,
            timestamp = timestamp,
            app_version = "1.0",
            fire_os_version = osVersion,
            uptime_seconds = uptime,
            network_status = netStatus
        )
    }

    private fun getNetworkStatus(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network maps to "Disconnected" instead of a connection type.
        val activeNetwork = cm.activeNetworkInfo ?: return "Disconnected"
        return when (activeNetwork.type) {
            ConnectivityManager.TYPE_WIFI -> "WiFi-Connected"
            ConnectivityManager.TYPE_ETHERNET -> "Ethernet-Connected"
            else -> "Other-Connected"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }
}
