/*
 * Lets the user pair the device by typing a six-character code, or skips straight to the heartbeat
 * service when the repository already reports a pairing. A click trims and uppercases the input,
 * then a coroutine on the main thread sends it with the OS name and release to the API. On success
 * it stores the returned uuid and token, starts the heartbeat service and closes the screen two
 * seconds later. On failure it shows a status message and re-enables the button. All coroutines
 * share one scope, which onDestroy cancels.
 */
package com.caltenor.agent

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity for device pairing using 6-character code.
 */
class PairingActivity : Activity() {
    
    private lateinit var tvStatus: TextView
    private lateinit var etPairingCode: EditText
    private lateinit var btnPair: Button
    
    /**
     * The main dispatcher lets the coroutines update views directly, and cancelling the scope
     * stops a pending request or the delayed finish.
     */
    private val pairingScope = CoroutineScope(Dispatchers.Main + Job())
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)
        
        tvStatus = findViewById(R.id.tvStatus)
        etPairingCode = findViewById(R.id.etPairingCode)
        btnPair = findViewById(R.id.btnPair)
        
        // Check if already paired
        val app = application as CalteNorApp
        // Returning before the click listener is attached means that no pairing form is offered
        // while saved credentials exist.
        if (app.deviceRepository.isPaired()) {
            startHeartbeatService()
            finish()
            return
        }
        
        btnPair.setOnClickListener {
            // Length is checked after trimming, so " ab12cd " is accepted as "AB12CD".
            val code = etPairingCode.text.toString().trim().uppercase()
            if (code.length == 6) {
                attemptPairing(code)
            } else {
                showError("Please enter a 6-character code")
            }
        }
        
        tvStatus.text = "Not Paired"
    }
    
    private fun attemptPairing(code: String) {
        pairingScope.launch {
            try {
                tvStatus.text = "Pairing..."
                // The button stays disabled while a request is in flight, and every failure path
                // turns it back on.
                btnPair.isEnabled = false
                
                val app = application as CalteNorApp
                
                val osName = "FireOS"
                val osVersion = Build.VERSION.RELEASE
                
                val response = app.apiService.pairWithCode(
                    PairWithCodeRequest(code, osName, osVersion)
                )
                
                // A 2xx response with an empty body falls into the error branch and shows, for
                // example, "Pairing failed (200)".
                if (response.isSuccessful && response.body() != null) {
                    val result = response.body()!!
                    onPairingSuccess(result)
                } else {
                    val errorMsg = when (response.code()) {
                        400 -> "Code expired or already used"
                        404 -> "Invalid code"
                        else -> "Pairing failed (${response.code()})"
                    }
                    showError(errorMsg)
                    btnPair.isEnabled = true
                }
            } catch (e: Exception) {
                showError("Network error: ${e.message}")
                btnPair.isEnabled = true
            }
        }
    }
    
    private fun onPairingSuccess(result: PairWithCodeResponse) {
        // Save device credentials
        (application as CalteNorApp).deviceRepository.saveCredentials(result.device_uuid, result.device_token)
        
        tvStatus.text = "Paired Successfully!"
        startHeartbeatService()
        
        // Close after short delay
        pairingScope.launch {
            // This gives the user two seconds to read the success message before the activity
            // closes.
            delay(2000)
            finish()
        }
    }
    
    private fun startHeartbeatService() {
        val serviceIntent = Intent(this, HeartbeatService::class.java)
        // From API 26, the service is started with startForegroundService, and older releases use
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }
    
    private fun showError(message: String) {
        tvStatus.text = "Error: $message"
    }
    
    override fun onDestroy() {
        super.onDestroy()
        pairingScope.cancel()
    }
}
